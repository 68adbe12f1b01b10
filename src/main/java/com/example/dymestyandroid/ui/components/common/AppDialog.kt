/*
 * Dialog composables built on shared glass-style scaffold, title and button helpers. AppDialog
 * composes nothing unless visible is true. When shown, it stacks an optional title, a non-blank
 * message, and then either one confirm button or a cancel/confirm row. SimpleDialog and
 * ConfirmDialog only forward to AppDialog with fixed choices. CustomDialog puts caller content in
 * place of the message and always shows the two-button row. Closing from the scaffold always goes
 * to onDismiss.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.theme.TextPrimary

/**
 * 通用弹层：提示弹层与二选一弹层。
 *
 * - 仅需提示：传 dismissText=null（默认），只显示确认按钮。
 * - 需要二选一：传 dismissText 非空，显示「取消/确认」。
 *
 * onConfirm 为 null 时，确认按钮调用 onDismiss。
 *
 * @param buttonsHorizontal 当前未参与布局。
 * @param modifier 当前未传给弹层。
 */
@Composable
fun AppDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String? = null,
    message: String = "",
    confirmText: String = "确认",
    dismissText: String? = null,
    onConfirm: (() -> Unit)? = null,
    buttonsHorizontal: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Returning early means the scaffold is not composed at all while hidden, so visibility
    // follows the caller's state on each recomposition.
    if (!visible) return

    GlassDialogScaffold(
        onDismissRequest = onDismiss
    ) {
        title?.let {
            GlassDialogTitle(text = it)
        }
        // A blank message such as "  " is skipped entirely, so its 20dp bottom padding leaves no
        // gap above the buttons.
        if (message.isNotBlank()) {
            Text(
                text = message,
                color = TextPrimary.copy(alpha = 0.9f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp)
            )
        }

        // Any non-null dismissText, even an empty string, selects the two-button row.
        if (dismissText != null) {
            // Keying remember on both callbacks reuses one lambda across recompositions until
            // either callback changes, so a newly passed onConfirm replaces the old captured one.
            val onPrimary = remember(onConfirm, onDismiss) {
                { if (onConfirm != null) onConfirm.invoke() else onDismiss() }
            }
            GlassDialogButtonRow(
                confirmText = confirmText,
                onConfirm = onPrimary,
                dismissText = dismissText,
                onDismiss = onDismiss
            )
        } else {
            val onPrimary = remember(onConfirm, onDismiss) {
                { if (onConfirm != null) onConfirm.invoke() else onDismiss() }
            }
            GlassPrimaryButton(
                text = confirmText,
                onClick = onPrimary
            )
        }
    }
}

@Composable
fun SimpleDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    message: String,
    confirmText: String = "确认"
) {
    // dismissText stays null, so only the confirm button appears, and with onConfirm null it calls
    // onDismiss.
    AppDialog(
        visible = visible,
        onDismiss = onDismiss,
        message = message,
        confirmText = confirmText
    )
}

@Composable
fun ConfirmDialog(
    visible: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    message: String,
    confirmText: String = "确认",
    dismissText: String = "取消",
    buttonsHorizontal: Boolean = false
) {
    // The non-null dismissText always selects the two-button row, and the confirm button runs the
    // given onConfirm.
    AppDialog(
        visible = visible,
        onDismiss = onDismiss,
        title = title,
        message = message,
        confirmText = confirmText,
        dismissText = dismissText,
        onConfirm = onConfirm,
        buttonsHorizontal = buttonsHorizontal
    )
}

@Composable
fun CustomDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable () -> Unit,
    onConfirm: () -> Unit,
    onDismissAction: (() -> Unit)? = null,
    confirmText: String = "确认",
    dismissText: String = "取消"
) {
    if (!showDialog) return

    GlassDialogScaffold(
        onDismissRequest = onDismiss
    ) {
        title?.let {
            GlassDialogTitle(text = it)
        }
        // The caller's content is composed between the title and the buttons, and no spacing is
        // added around it here.
        content()
        // 取消按钮优先调用 onDismissAction，未提供时关闭弹层
        val onCancel = remember(onDismissAction, onDismiss) {
            { if (onDismissAction != null) onDismissAction.invoke() else onDismiss() }
        }
        // onConfirm is non-null in this function, so the confirm button calls it directly and
        // never falls back to onDismiss.
        GlassDialogButtonRow(
            confirmText = confirmText,
            onConfirm = onConfirm,
            dismissText = dismissText,
            onDismiss = onCancel
        )
    }
}
