/*
 * The jump has no animation, and when the state is already at maxValue the returned distance is
 * zero.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState

/**
 * 译文区域滚动到末尾，返回 scrollTo 实际滚动的距离。
 */
private suspend fun scrollDstToEndValue(dstScroll: ScrollState): Float {
    return dstScroll.scrollTo(dstScroll.maxValue)
}
