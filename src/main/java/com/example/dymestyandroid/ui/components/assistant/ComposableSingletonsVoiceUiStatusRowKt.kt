/*
 * Defines four PrimaryBlue action labels for the voice status row: retry, reconnect, open settings
 * and continue reading. Each takes a RowScope receiver so it fits a row-shaped slot, and each
 * looks up its string when composed.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.PrimaryBlue

internal object ComposableSingletonsVoiceUiStatusRowKt {
    /**
     * All four labels share the same colour and default typography, and only the string resource
     * differs between them.
     */
    internal val `lambda$1643736355`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.voice_action_retry),
            color = PrimaryBlue,
        )
    }

    internal val `lambda$_1735486836`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.voice_action_reconnect),
            color = PrimaryBlue,
        )
    }

    internal val `lambda$_864665237`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.voice_action_open_settings),
            color = PrimaryBlue,
        )
    }

    internal val `lambda$6156362`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.voice_action_continue_reading),
            color = PrimaryBlue,
        )
    }
}
