/*
 * Draws the self-side record button as one of three images chosen from the recording and starting
 * flags, filling its parent.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.example.dymestyandroid.R

internal class DualScreenSelfRecordIcon(
    private val selfRecording: MutableState<Boolean>,
    private val selfStarting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Image(
            painter = painterResource(
                id = when {
                    // Recording is checked first, so the stop image wins when both flags are true;
                    // the loading image shows only while starting and not yet recording.
                    selfRecording.value -> R.drawable.ai_record_stop
                    selfStarting.value -> R.drawable.ai_record_loading
                    else -> R.drawable.ai_record_default
                },
            ),
            contentDescription = if (selfRecording.value) "停止录音" else "开始录音",
            modifier = Modifier.fillMaxSize(),
        )
    }
}
