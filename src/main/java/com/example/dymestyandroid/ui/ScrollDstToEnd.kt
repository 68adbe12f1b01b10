/*
 * Waits 16 milliseconds, then jumps the destination scroll straight to maxValue without animation.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

private suspend fun scrollDstToEnd(dstScroll: ScrollState) {
    delay(16L)
    dstScroll.scrollTo(dstScroll.maxValue)
}
