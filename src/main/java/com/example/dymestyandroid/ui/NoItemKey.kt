/*
 * A stateless singleton function that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

data object NoItemKey: (Any?) -> Nothing? {
    override fun invoke(data: Any?) = null
}
