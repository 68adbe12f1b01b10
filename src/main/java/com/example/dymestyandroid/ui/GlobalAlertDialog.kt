/*
 * Two composables that wrap shared dialog components. GlobalAlertDialog shows a message dialog
 * with a single confirm button. CheckAlertDialog shows a confirm-or-cancel dialog. The caller owns
 * visibility and the callbacks.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.SimpleDialog

@Composable
fun GlobalAlertDialog(
    visible: Boolean,
    titleText: String,
    message: String,
    confirmText: String,
    onDismiss: () -> Unit,
) {
    SimpleDialog(
        visible = visible,
        message = message,
        confirmText = confirmText,
        onDismiss = onDismiss,
    )
}

@Composable
fun CheckAlertDialog(
    visible: Boolean,
    titleText: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The cancel label always comes from the common_cancel string resource, so callers choose only
    // the confirm text. The title, onConfirm and onDismiss are forwarded unchanged.
    ConfirmDialog(
        visible = visible,
        title = titleText,
        message = message,
        confirmText = confirmText,
        dismissText = stringResource(R.string.common_cancel),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
