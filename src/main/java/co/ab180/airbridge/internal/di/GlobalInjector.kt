/*
 * Looks up values in the scope that DebrisContext.requireContext() returns, either right away or
 * lazily on first access.
 */
package co.ab180.airbridge.internal.di

internal object GlobalInjector {
    private fun getGlobalScope(): Scope = DebrisContext.requireContext()

    fun <T> get(clazz: Class<T>): T {
        return getGlobalScope().get(clazz)
    }

    @JvmStatic
    fun <T : Any> inject(clazz: Class<T>): Lazy<T> {
        // The lookup runs once, under a lock, the first time the Lazy is read.
        return lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getGlobalScope().get(clazz) }
    }
}
