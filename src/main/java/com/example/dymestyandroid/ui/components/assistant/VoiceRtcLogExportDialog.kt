/*
 * A composable with no parameters whose body draws nothing.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.Composable

@Composable
fun VoiceRtcLogExportDialog(
) {
}
