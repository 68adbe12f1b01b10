/*
 * Jumps without animation to `maxValue` as read at call time.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollToMaxValue(): Float = scrollTo(maxValue)
