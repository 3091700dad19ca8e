package app.pelnedex

/**
 * Anchor class: the engine's class-path resources are looked up through it.
 */
class ResourceAnchor
