/*
 * Shows an update prompt in a glass-styled dialog, with a title that names the latest version, a
 * body message, one primary update button and two text actions below it. Each control only calls
 * its callback, so the caller decides when the dialog goes away. A tap outside the dialog calls
 * the same handler as the Skip action.
 */
package com.example.dymestyandroid.update

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.theme.glassSecondaryLabel
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
fun UpdateDialog(
    currentVersion: String,
    latestVersion: String,
    message: String?,
    onUpdateNow: () -> Unit,
    onIgnoreThis: () -> Unit,
    onLater: () -> Unit
) {
    // A null, empty or whitespace-only message falls back to this fixed English sentence, so the
    // body is never blank.
    val body = if (!message.isNullOrBlank()) message else "We recommend updating for a better experience."
    // Dismissal is routed to onLater, so closing the dialog counts as "remind later" and not as
    // ignoring this version.
    GlassDialogScaffold(onDismissRequest = onLater) {
        // The title is the localized label, one space, then latestVersion.
        GlassDialogTitle(stringResource(R.string.update_new_version) + " " + latestVersion)
        Text(
            text = body,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 20.dp),
            color = textPrimary.copy(alpha = 0.9f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        GlassPrimaryButton(text = stringResource(R.string.update_update_button), onClick = onUpdateNow)
        Spacer(modifier = Modifier.height(8.dp))
        // Skip and the don't-remind action map to different callbacks: onLater versus
        // onIgnoreThis.
        UpdateTextAction(text = stringResource(R.string.common_skip), onClick = onLater)
        UpdateTextAction(text = stringResource(R.string.update_dont_remind_this_version), onClick = onIgnoreThis)
    }
}

@Composable
private fun UpdateTextAction(
    text: String,
    onClick: () -> Unit,
) {
    // The click modifier comes before the padding, so the padded area is part of the tap target,
    // and no ripple is drawn.
    Text(
        text = text,
        modifier = with(UiUtil) { Modifier.noRippleClick(onClick = { onClick() }) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = glassSecondaryLabel,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}
