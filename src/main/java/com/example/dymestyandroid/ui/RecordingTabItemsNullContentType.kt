/*
 * A contentType function that gives every list item the same null type.
 */
package com.example.dymestyandroid.ui

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] default `contentType`: always null.
 */
internal object RecordingTabItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
