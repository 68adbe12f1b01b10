package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.backgroundDialogOutside
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil

// Dialog for editing a user message; the edited text is kept locally until confirmed.
@Composable
private fun AssistantEditUserMessageDialog(
    show: Boolean,
    initialContent: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Returning before remember drops the edit state while hidden, so each opening starts again
    // from initialContent.
    if (!show) return
    // Keyed on initialContent as well, so new content passed in while open replaces any
    // unconfirmed edits.
    var edited by remember(show, initialContent) { mutableStateOf(initialContent) }

    Box(
        // Tapping the dimmed backdrop dismisses the dialog.
        modifier = with(UiUtil) {
            Modifier
                .fillMaxSize()
                .background(backgroundDialogOutside)
                .noRippleClick { onDismiss() }
        }
    ) {
        // Taps outside the dialog content reach the dialog window's onDismissRequest, so onDismiss
        // is called either way.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(dismissOnClickOutside = true)
        ) {
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .background(Color.White, RoundedCornerShape(18.dp)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(22.dp))
                Text(
                    stringResource(R.string.edit_content),
                    color = Color.Black,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(15.dp))

                // Padding comes before background, so the 300dp minimum includes the 20dp insets
                // and the filled area is at least 260dp wide.
                Box(
                    modifier = Modifier
                        .widthIn(min = 300.dp)
                        .heightIn(max = 230.dp)
                        .padding(horizontal = 20.dp)
                        .background(backgroundPrimary, RoundedCornerShape(10.dp))
                ) {
                    // The field fills a box capped at 230dp high. The decorationBox adds no
                    // placeholder or underline, only the raw text field.
                    BasicTextField(
                        value = edited,
                        onValueChange = { edited = it },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        textStyle = TextStyle(color = Color.Black, fontSize = 18.sp),
                        decorationBox = { innerTextField -> innerTextField() }
                    )
                }

                Spacer(modifier = Modifier.height(17.dp))
                // SpaceBetween with 50dp side padding puts confirm at the left edge and cancel at
                // the right edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 50.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The text goes out as typed, even if empty or unchanged. Confirming does not
                    // close the dialog, so the caller must set show to false.
                    UiUtil.ImageButtonClick(
                        onClick = { onConfirm(edited) },
                        backgroundColor = primaryBlue,
                        cornerRadius = 18,
                        text = stringResource(R.string.common_confirm),
                        fontSize = 18,
                        textColor = Color.White
                    )
                    UiUtil.ImageButtonClick(
                        onClick = onDismiss,
                        modifier = Modifier.border(1.dp, Color.Black, RoundedCornerShape(18.dp)),
                        text = stringResource(R.string.common_cancel),
                        fontSize = 18,
                        textColor = Color.Black
                    )
                }
                Spacer(modifier = Modifier.height(36.dp))
            }
        }
    }
}
