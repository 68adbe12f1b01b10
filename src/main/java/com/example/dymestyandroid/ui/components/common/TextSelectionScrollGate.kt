/*
 * Wraps the ambient text toolbar in a delegating toolbar that flips a remembered flag when a menu
 * is shown or hidden, then provides that wrapper to `content`. Any text selection inside `content`
 * that calls the toolbar goes through the wrapper, so writing the flag recomposes `content` with
 * the new value.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar

/**
 * Tracks whether the text-selection menu (Copy / Select All) is active so callers can disable
 * outer scrollers. [content] receives `selectionActive` for that wiring.
 *
 * [hide] clears the flag whenever the toolbar closes; [showMenu] sets it.
 */
@Composable
fun TextSelectionScrollGate(
    content: @Composable (selectionActive: Boolean) -> Unit,
) {
    // Starts false, so outer scrolling stays enabled until a menu is shown. The flag survives
    // recomposition.
    var selectionActive by remember { mutableStateOf(false) }
    val parent = LocalTextToolbar.current
    // Keyed on `parent`, so the same wrapper instance is reused across recompositions and a new
    // one is built only when the ambient toolbar changes.
    val gated = remember(parent) {
        object : androidx.compose.ui.platform.TextToolbar {
            /**
             * Status is read from the wrapped toolbar, not from `selectionActive`.
             */
            override val status get() = parent.status
            override fun hide() {
                // The flag is cleared before the call is forwarded, so the recorded state follows
                // this wrapper's show and hide calls.
                selectionActive = false
                parent.hide()
            }
            override fun showMenu(
                rect: Rect,
                onCopyRequested: (() -> Unit)?,
                onPasteRequested: (() -> Unit)?,
                onCutRequested: (() -> Unit)?,
                onSelectAllRequested: (() -> Unit)?,
            ) {
                selectionActive = true
                parent.showMenu(
                    rect = rect,
                    onCopyRequested = onCopyRequested,
                    onPasteRequested = onPasteRequested,
                    onCutRequested = onCutRequested,
                    onSelectAllRequested = onSelectAllRequested,
                )
            }
        }
    }
    // Only descendants of `content` see the wrapper. Selections outside it still use `parent` and
    // never touch the flag.
    CompositionLocalProvider(LocalTextToolbar provides gated) {
        content(selectionActive)
    }
}
