/*
 * Scrolls the receiving ScrollScope by the given pixel step and discards the consumed amount that
 * scrollBy returns.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.gestures.ScrollScope

private fun ScrollScope.scrollByStep(step: Float) {
    scrollBy(step)
}
