/*
 * Forwards every argument unchanged to GlassEditNameDialog. The confirm and cancel labels default
 * to string resources read during composition. The default maxLength of Int.MAX_VALUE sets no
 * practical length limit.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R

/** 单行名称输入弹窗，由 [GlassEditNameDialog] 承载。 */
@Composable
fun EditNameDialog(
    visible: Boolean,
    title: String,
    initialText: String,
    maxLength: Int = Int.MAX_VALUE,
    placeholder: String = "",
    confirmText: String = stringResource(R.string.file_confirm),
    dismissText: String = stringResource(R.string.common_cancel),
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    GlassEditNameDialog(
        visible = visible,
        title = title,
        initialText = initialText,
        maxLength = maxLength,
        placeholder = placeholder,
        confirmText = confirmText,
        dismissText = dismissText,
        onDismiss = onDismiss,
        onSubmit = onSubmit,
    )
}
