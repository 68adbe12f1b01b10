package com.example.dymestyandroid.ui

import kotlin.reflect.KProperty

/**
 * Holds no value itself; every read and write goes through the given lambdas.
 */
class VmField<T>(
    private val get: () -> T,
    private val set: (T) -> Unit,
) {
    /** The current value, read and written through the lambdas. */
    var value: T
        get() = get()
        set(newValue) = set(newValue)

    operator fun getValue(thisObj: Any?, property: KProperty<*>): T = get()

    operator fun setValue(thisObj: Any?, property: KProperty<*>, value: T) {
        set(value)
    }
}
