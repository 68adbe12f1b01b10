/*
 * Writes one debug line under the DualScreen tag with a bubble's index, playing flag and first 20
 * text characters.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class TopBubbleRenderLog(
    private val index: Int,
    private val e: DualTranslationEntry,
    private val playing: Boolean,
) {
    suspend operator fun CoroutineScope.invoke() {
        // The trailing dots are added even when the text is shorter than 20 characters.
        Timber.tag("DualScreen").d(
            "🔍 [渲染] 我方消息气泡: index=$index, text='${e.text.take(20)}...', playing=$playing",
        )
    }
}
