/*
 * Shows a modal dialog for editing a user's chat message. It keeps a local copy of the text and
 * lets the user change it in one styled field. The text goes back to the caller only on confirm,
 * while cancel or dismissal drops the edit.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.glassInputFill
import com.example.dymestyandroid.ui.theme.textPrimary

@Composable
private fun AiChatEditUserMessageDialog(
    visible: Boolean,
    initialText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Returning before remember is called drops the edit state whenever the dialog is hidden, so
    // reopening starts again from initialText.
    if (!visible) return
    // Keyed on visible and initialText so that a different message resets the field instead of
    // keeping text typed for an earlier one.
    val editedText = remember(visible, initialText) { mutableStateOf(initialText) }

    GlassDialogScaffold(onDismiss = onDismiss) {
        GlassDialogTitle(stringResource(R.string.edit_content))
        // The box stays between 44dp and 230dp tall whatever the text length, and its rounded fill
        // and padding act as the field's visible frame.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp, max = 230.dp)
                .background(glassInputFill, RoundedCornerShape(10.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // decorationBox draws only the inner field, so the field has no placeholder or border
            // of its own.
            BasicTextField(
                value = editedText.value,
                onValueChange = { editedText.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = textPrimary,
                    fontSize = 18.sp
                ),
                decorationBox = { innerTextField -> innerTextField() }
            )
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // Confirm passes the current text as it stands, even if empty or unchanged. Nothing here
        // hides the dialog, so the caller must set visible to false.
        GlassDialogButtonRow(
            confirmText = stringResource(R.string.common_confirm),
            onConfirm = { onConfirm(editedText.value) },
            dismissText = stringResource(R.string.common_cancel),
            onDismiss = onDismiss
        )
    }
}
