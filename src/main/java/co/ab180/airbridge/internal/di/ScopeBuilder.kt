/*
 * Fluent builder that creates one Scope and registers modules into it on each call, so the scope
 * is usable before building ends.
 */
package co.ab180.airbridge.internal.di

/**
 * The constructor is private so instances come from create().
 */
internal class ScopeBuilder private constructor() {
    val scope: Scope = Scope()

    fun withModule(module: Module): ScopeBuilder {
        return withModules(listOf(module))
    }

    fun withModules(modules: List<Module>): ScopeBuilder {
        // Modules are registered at once, not collected for later.
        scope.registerAll(modules)
        return this
    }

    fun withModuleArray(vararg modules: Module): ScopeBuilder {
        return withModules(modules.toList())
    }

    inline fun <reified T> getRoot(): T = scope.registry.get(T::class.java)

    companion object {
        @JvmStatic
        fun create(): ScopeBuilder = ScopeBuilder()
    }
}
