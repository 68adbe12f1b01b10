/*
 * Draws the opposite side's recording button image, choosing stop, loading or default art from two
 * shared flags, with a matching accessibility label.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.example.dymestyandroid.R

internal class OppRecordIcon(
    private val oppRecording: MutableState<Boolean>,
    private val oppStarting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Image(
            painterResource(
                when {
                    // Recording is checked before starting, so the stop icon wins when both flags
                    // are true; the label follows only the recording flag, so while starting it
                    // still says start.
                    oppRecording.value -> R.drawable.ai_record_stop
                    oppStarting.value -> R.drawable.ai_record_loading
                    else -> R.drawable.ai_record_default
                },
            ),
            contentDescription = if (oppRecording.value) "停止对端录音" else "开始对端录音",
            modifier = Modifier.fillMaxSize(),
        )
    }
}
