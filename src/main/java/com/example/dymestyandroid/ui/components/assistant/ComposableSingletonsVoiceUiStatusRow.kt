/*
 * Holds four composable lambdas as fields of one singleton object, so each is built once and
 * reused. Every one runs in RowScope and shows a single voice-action string in primaryBlue,
 * covering retry, reconnect, open settings and continue reading.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.primaryBlue

// Compose singleton lambdas for VoiceUiStatusRow.
internal object `ComposableSingletons$VoiceUiStatusRowKt` {
    /**
     * All four share this shape and default font settings; only the string resource changes from
     * one to the next.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.voice_action_retry),
            color = primaryBlue,
        )
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.voice_action_reconnect),
            color = primaryBlue,
        )
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.voice_action_open_settings),
            color = primaryBlue,
        )
    }
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.voice_action_continue_reading),
            color = primaryBlue,
        )
    }
}
