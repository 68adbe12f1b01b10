/*
 * Scrolls by a fixed step in pixels and must run inside a ScrollScope.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.gestures.ScrollScope

class ScrollByStepAction(
    private val step: Float,
) {
    fun ScrollScope.scrollByStep() {
        scrollBy(step)
    }
}
