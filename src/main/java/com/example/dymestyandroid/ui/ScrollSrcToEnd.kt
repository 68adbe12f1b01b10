/*
 * Yields once, then animates the source scroll to whatever maxValue it has at that point.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.yield

private suspend fun scrollSrcToEnd(srcScroll: ScrollState) {
    yield()
    srcScroll.animateScrollTo(srcScroll.maxValue)
}
