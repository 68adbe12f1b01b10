/*
 * Lists three reasons for no messages: still generating, load failed, or empty.
 */
package com.example.dymestyandroid.ui

internal enum class DetailEmptyState {
    Generating,
    LoadFailed,
    Empty
}
