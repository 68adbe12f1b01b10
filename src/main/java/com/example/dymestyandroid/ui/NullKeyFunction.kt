/*
 * Returns a key selector that maps every item to null.
 */
package com.example.dymestyandroid.ui

internal fun nullKeyFunction(): (Any?) -> Any? = {
    null
}
