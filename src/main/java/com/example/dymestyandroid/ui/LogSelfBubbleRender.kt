/*
 * Logs a debug line for each rendered Self bubble, trimming the text to 20 characters.
 */
package com.example.dymestyandroid.ui

import timber.log.Timber

internal suspend fun logSelfBubbleRender(index: Int, e: DualTranslationEntry, playing: Boolean) {
    Timber.tag("DualScreen").d("🔍 [渲染] 我方消息气泡: index=$index, text='${e.text.take(20)}...', playing=$playing")
}
