/*
 * Provides two private building blocks for a feedback form: a blue section heading and a
 * full-width text input drawn on a glass-style rounded surface. The input holds no state of its
 * own: the caller keeps the text and gets every edit through onValueChange.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = PrimaryBlue,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/**
 * Height follows minLines and the fixed maxLines of ten, so minLines = 4 gives a four-line box
 * that grows to ten lines and then scrolls.
 */
@Composable
private fun RoundedInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int = 1
) {
    LiquidGlassSurface(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 16.dp
    ) {
        // The padding keeps the text 16dp from the sides and 14dp from the top and bottom of the
        // surface.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(color = TextPrimary, fontSize = 16.sp),
                maxLines = 10,
                minLines = minLines,
                decorationBox = { inner ->
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        // The placeholder shows only while the text is empty and a placeholder was
                        // given; inner() must always run because it draws the editable text and
                        // cursor.
                        Text(placeholder, color = TextSecondary, fontSize = 16.sp)
                    }
                    inner()
                }
            )
        }
    }
}
