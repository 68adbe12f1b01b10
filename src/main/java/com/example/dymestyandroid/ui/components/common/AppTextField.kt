/*
 * The app's text input: a filled field on the light input colour with an optional floating label
 * or placeholder, an optional error line under it and an optional divider below, for forms that
 * separate fields by lines instead of gaps.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.error
import com.example.dymestyandroid.ui.theme.inputBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary

/**
 * 输入框：可选标签/占位文字、错误提示与底部分割线。
 *
 * @param label         浮动标签（可选）
 * @param placeholder   占位文字（可选）
 * @param singleLine    是否单行
 * @param maxLines      最大行数，单行时为 1
 * @param showDivider   是否在输入框下方画分割线
 * @param isError       是否处于错误状态
 * @param errorMessage  错误状态下显示在输入框下方的文字
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    showDivider: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isError: Boolean = false,
    errorMessage: String? = null,
) {
    // The column stacks the field, the optional error line and the optional divider, so all three
    // share the caller's modifier, while the TextField always fills the column's width.
    Column(modifier = modifier) {
        // When singleLine is true, maxLines is forced to 1 whatever the caller passed, so
        // singleLine = true with maxLines = 5 still gives one line. A null label or placeholder
        // becomes a null slot, so that part is left out. All three indicator colours are
        // transparent, so no underline is drawn in any state, error included. An error shows only
        // through the label colour and the message below, and the container stays inputBackground
        // throughout.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = label?.let { { Text(it, fontSize = 14.sp) } },
            placeholder = placeholder?.let { { Text(it, color = textTertiary, fontSize = 14.sp) } },
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
            keyboardOptions = keyboardOptions,
            isError = isError,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedContainerColor = inputBackground,
                unfocusedContainerColor = inputBackground,
                errorContainerColor = inputBackground,
                cursorColor = primaryBlue,
                focusedLabelColor = primaryBlue,
                unfocusedLabelColor = textSecondary,
                errorLabelColor = error,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                errorIndicatorColor = Color.Transparent,
            ),
        )
        // The message needs both flags. With isError false a message is not drawn, and with
        // isError true a null or empty message draws nothing here.
        if (isError && !errorMessage.isNullOrEmpty()) {
            // The 12.dp start inset and 4.dp top gap set the smaller error text just under the
            // field.
            Text(
                text = errorMessage,
                color = error,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
            )
        }
        // The divider sits 8.dp below whatever came last, either the field or the error line.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                color = dividerColor,
            )
        }
    }
}
