/*
 * Observable, insertion-ordered registry of overlay entries, so readers of entries recompose on
 * change.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.mutableStateListOf

internal class GlassOverlayHostState {
    private val _entries = mutableStateListOf<GlassOverlayEntry>()
    val entries: List<GlassOverlayEntry> get() = _entries

    fun add(entry: GlassOverlayEntry) {
        // Entries compare by identity, so adding the same instance again is ignored.
        if (!_entries.contains(entry)) _entries.add(entry)
    }

    fun remove(entry: GlassOverlayEntry) {
        _entries.remove(entry)
    }
}
