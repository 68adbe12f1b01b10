/*
 * Provides two Compose dialogs built on the shared glass dialog helpers: a single-line text-entry
 * dialog and a message confirmation dialog. Each renders nothing while its visibility flag is
 * false, so the caller shows or hides it purely through state. The edit dialog keeps its own text
 * state, seeded from initialText, and hands the trimmed text to onSubmit. Neither dialog hides
 * itself, so the caller must clear the flag from onSubmit, onConfirm or onDismiss.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.glassInputFill
import com.example.dymestyandroid.ui.theme.glassThemeColor
import com.example.dymestyandroid.ui.theme.textPrimary

@Composable
fun GlassEditNameDialog(
    visible: Boolean,
    title: String,
    initialText: String,
    maxLength: Int = Int.MAX_VALUE,
    placeholder: String = "",
    confirmText: String = stringResource(R.string.file_confirm),
    dismissText: String = stringResource(R.string.common_cancel),
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    if (!visible) return

    // Because the early return skips this call while hidden, the remembered text is dropped then
    // and re-seeded from initialText on the next showing; a new initialText while shown also
    // resets it.
    val text = remember(visible, initialText) { mutableStateOf(initialText) }

    GlassDialogScaffold(onDismissRequest = onDismiss) {
        GlassDialogTitle(title, glassThemeColor)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(glassInputFill, shape = RoundedCornerShape(22.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder is drawn in the same Box beneath the transparent field, so it shows
            // only while the entry is empty and a placeholder was given.
            if (text.value.isEmpty() && placeholder.isNotEmpty()) {
                Text(text = placeholder, fontSize = 16.sp, color = Color.Gray)
            }
            // A maxLength of zero or less disables the limit; otherwise typed or pasted text is
            // cut, so with maxLength 5, pasting "abcdefg" keeps "abcde", spaces included.
            BasicTextField(
                value = text.value,
                onValueChange = {
                    text.value = if (maxLength > 0) it.take(maxLength) else it
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(fontSize = 16.sp, color = textPrimary)
            )
        }

        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // Trimming happens only on submit, so "  Bob " is passed as "Bob" and an all-space entry
        // submits an empty string.
        GlassDialogButtonRow(
            confirmText = confirmText,
            onConfirm = { onSubmit(text.value.trim()) },
            dismissText = dismissText,
            onDismiss = onDismiss
        )
    }
}

@Composable
fun GlassConfirmDialog(
    showDialog: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    message: String,
    confirmText: String = stringResource(R.string.common_confirm),
    dismissText: String? = stringResource(R.string.common_cancel)
) {
    if (!showDialog) return

    GlassDialogScaffold(onDismissRequest = onDismiss) {
        if (title != null) {
            GlassDialogTitle(title)
        }
        Text(
            text = message,
            fontSize = 15.sp,
            color = textPrimary,
            modifier = Modifier.padding(bottom = 20.dp)
        )

        // A null dismissText leaves a single confirm button, though dismissing through the
        // scaffold still calls onDismiss.
        if (dismissText != null) {
            GlassDialogButtonRow(
                confirmText = confirmText,
                onConfirm = onConfirm,
                dismissText = dismissText,
                onDismiss = onDismiss
            )
        } else {
            GlassPrimaryButton(confirmText, onConfirm)
        }
    }
}
