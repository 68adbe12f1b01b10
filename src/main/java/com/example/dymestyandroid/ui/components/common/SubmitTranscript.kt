/*
 * Hands final text to the callback the State holds when called.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.State

// 将最终转写文本交给调用方
internal fun submitTranscript(
    onSubmitTranscriptState: State<(String) -> Unit>,
    toSubmit: String
) {
    onSubmitTranscriptState.value(toSubmit)
}
