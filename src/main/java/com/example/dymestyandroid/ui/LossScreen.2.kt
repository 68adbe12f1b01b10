package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.theme.GlassInputFill
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextTertiary

/**
 * Draws a calibration progress bar with a centered whole-number percentage under it; the label's
 * size comes from hintFontSizeSp, so the default of 14 gives a 13 sp label.
 */
@Composable
private fun LossCalibrationProgressRow(progress: Float, hintFontSizeSp: Int = 14) {
    // Clamping stops out-of-range progress from overfilling the bar or showing labels such as 120%
    // or -5%; the label truncates, so 0.999 reads 99% and only exactly 1 reads 100%.
    val clamped = progress.coerceIn(0f, 1f)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The progress lambda returns the clamped value from this composition, so the bar and the
        // label always show the same fraction.
        DownloadLinearProgressIndicator(
            progress = { clamped },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp)),
            color = PrimaryBlue,
            trackColor = GlassInputFill,
        )
        // Fixed gap that separates the bar from the percentage label.
        Spacer(modifier = Modifier.height(8.dp))
        // Percentage label, one sp smaller than the hint font size
        Text(
            text = "${(clamped * 100).toInt()}%",
            modifier = Modifier.fillMaxWidth(),
            color = TextTertiary,
            fontSize = (hintFontSizeSp - 1).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Passes show as true, so the caller decides whether this dialog appears by composing it or not;
 * confirm and dismiss callbacks are forwarded unchanged.
 */
@Composable
private fun LossEnableAlertDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmDialog(
        visible = true,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        message = stringResource(R.string.app_alert_enabled_desc),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
    )
}

/**
 * Mirrors the enable dialog, differing only in its body text; both use the same shared confirm and
 * cancel labels.
 */
@Composable
private fun LossDisableAlertDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmDialog(
        visible = true,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        message = stringResource(R.string.app_alert_disabled_desc),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
    )
}
