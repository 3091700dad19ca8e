/*
 * Groups declared Instances so they can be registered together and have their cached values
 * cleared together.
 */
package co.ab180.airbridge.internal.di

import java.io.Closeable

internal class Module : Closeable {
    val instances = hashSetOf<Instance<*>>()

    inline fun <reified T> declare(noinline definition: () -> T): Instance<T> {
        val instance = Instance(T::class.java, definition)
        instances.add(instance)
        return instance
    }

    override fun close() {
        // Clears each Instance's cached value; the next resolve() builds a fresh one.
        instances.forEach(Closeable::close)
    }

    /**
     * Resolves through the context's registry, not just this module's instances.
     */
    inline fun <reified T> getRoot(): T = DebrisContext.requireContext().registry.get(T::class.java)
}
