/*
 * Owns a DebrisRegistry and forwards lookups and module registration, removal and replacement to
 * it; closing the scope closes the registry.
 */
package co.ab180.airbridge.internal.di

import java.io.Closeable

internal class Scope : Closeable {
    val registry = DebrisRegistry()

    inline fun <reified T> getAll(): List<T> {
        return getAll(T::class.java)
    }

    inline fun <reified T> get(): T = registry.get(T::class.java)

    /**
     * Any Throwable from the lookup becomes null, so a failure and a missing type look the same to
     * the caller.
     */
    inline fun <reified T> getOrNull(): T? {
        return try {
            registry.get(T::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    fun <T> getOrNull(clazz: Class<T>): T? {
        return try {
            get(clazz)
        } catch (e: Throwable) {
            null
        }
    }

    fun <T> get(clazz: Class<T>): T {
        return registry.get(clazz)
    }

    fun <T> getAll(clazz: Class<T>): List<T> {
        return registry.getAll(clazz)
    }

    /**
     * Passes the single module to replaceAll as a one-item list.
     */
    fun replace(module: Module) {
        registry.replaceAll(listOf(module))
    }

    fun unregister(module: Module) {
        registry.remove(listOf(module))
    }

    fun registerAll(modules: List<Module>) {
        registry.add(modules)
    }

    fun removeAll(modules: List<Module>) {
        registry.remove(modules)
    }

    fun replaceAll(modules: List<Module>) {
        registry.replaceAll(modules)
    }

    override fun close() {
        registry.close()
    }
}
