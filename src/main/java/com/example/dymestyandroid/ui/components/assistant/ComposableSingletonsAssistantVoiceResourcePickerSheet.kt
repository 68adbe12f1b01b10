/*
 * Keeps one parameterless composable lambda in a singleton object, so every use of lambda_1
 * receives the same instance.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

// Compose singleton lambdas for AssistantVoiceResourcePickerSheet.
internal object `ComposableSingletons$AssistantVoiceResourcePickerSheetKt` {
    /**
     * Draws the ic_back drawable as a fixed 24dp square, with the customize-template back string
     * as its accessibility description.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = stringResource(R.string.template_customize_back),
            modifier = Modifier.size(24.dp),
        )
    }
}
