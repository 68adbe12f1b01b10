/*
 * Keeps a composable lambda in a singleton object's field, so each read of lambda_1 returns the
 * same instance rather than a fresh lambda.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

// Compose singleton lambdas for AssistantSelectedAttachmentsTray.
internal object `ComposableSingletons$AssistantSelectedAttachmentsTrayKt` {
    /**
     * Takes no parameters and captures nothing, which lets it be shared; it shows the add-file
     * string as semibold 13sp Indigo600 text, centered across the full width with 10dp vertical
     * padding.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.assistant_attachment_add_file),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            color = Indigo600,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
