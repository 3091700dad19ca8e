/*
 * Wraps a factory lambda, builds its value on first resolve(), caches it until close(), and
 * answers by qualifier or secondary type names.
 */
package co.ab180.airbridge.internal.di

import java.io.Closeable

internal class Instance<T>(
    private val clazz: Class<*>,
    private val definition: () -> T,
    private val qualifier: String = clazz.name,
    val secondaryTypes: HashSet<String> = hashSetOf(),
) : Closeable {
    private var value: T? = null

    fun resolve(): T {
        // Locks on the definition lambda so parallel first calls build the value once.
        synchronized(definition) {
            // A definition that returns null is run again on every call.
            if (value == null) {
                value = definition()
            }
        }
        return value as T
    }

    fun matches(name: String): Boolean {
        return qualifier == name || secondaryTypes.contains(name)
    }

    override fun close() {
        value = null
    }
}
