/*
 * Logs a debug line for each rendered Opp bubble, trimming the text to 20 characters.
 */
package com.example.dymestyandroid.ui

import timber.log.Timber

internal suspend fun logOppBubbleRender(index: Int, e: DualTranslationEntry, playing: Boolean) {
    Timber.tag("DualScreen").d("🔍 [渲染] 对方消息气泡: index=$index, text='${e.text.take(20)}...', playing=$playing")
}
