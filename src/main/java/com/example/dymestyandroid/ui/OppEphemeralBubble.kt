/*
 * Turns the opposite side's live text and language states into a lazy-list item that draws one
 * message bubble rotated by 180 degrees.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

/** 对端录音中的临时气泡：与 [MessageBubble] 同渲染路径，旋转 180°。 */
internal class OppEphemeralBubble(
    private val oppEphemeral: MutableState<String>,
    private val oppLang: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // A new entry is built from the current state values on each composition, so text edits
        // show up in the bubble.
        MessageBubble(
            message = DualTranslationEntry(oppEphemeral.value, oppLang.value, false),
            modifier = Modifier.rotate(180f),
        )
    }
}
