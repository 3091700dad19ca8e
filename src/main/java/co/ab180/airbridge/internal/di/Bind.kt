/*
 * Extension helpers that add extra class names an Instance will answer to, each returning the same
 * Instance for chaining.
 */
package co.ab180.airbridge.internal.di

import kotlin.reflect.KClass

internal inline fun <reified T> Instance<*>.bind(): Instance<*> {
    return bind(T::class)
}

internal fun <T> Instance<T>.bind(klass: KClass<*>): Instance<T> {
    // Stores the JVM class name, the same form matches() compares against.
    secondaryTypes.add(klass.java.name)
    return this
}

internal fun Instance<*>.bindAll(vararg klasses: KClass<*>): Instance<*> {
    secondaryTypes.addAll(klasses.map { it.java.name })
    return this
}
