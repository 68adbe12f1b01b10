/*
 * Renders the body of a dialog for editing a single text value that the caller holds in a
 * MutableState. Every keystroke is written straight into that shared state, capped at maxLength,
 * so the caller sees the current draft without waiting for confirmation. The confirm button passes
 * the trimmed draft to onSubmit, and the dismiss button calls onDismiss. Neither action clears the
 * state or closes anything here, so the caller decides what happens next.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * The caller owns `edited` and must supply it already set to the starting text, since this
 * composable never initialises or resets it.
 */
@Composable
internal fun EditNameDialogContent(
    title: String,
    edited: MutableState<String>,
    maxLength: Int,
    placeholder: String,
    onSubmit: (String) -> Unit,
    confirmText: String,
    onDismiss: () -> Unit,
    dismissText: String,
) {
    // wrapContentSize lets the dialog take the size of its children, so the 300.dp minimum width
    // of the input box sets the width of the whole card.
    Column(
        modifier =
            Modifier
                .wrapContentSize()
                .background(Color.White, RoundedCornerShape(18.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(22.dp))
        Text(
            text = title,
            color = Color.Black,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(15.dp))
        // heightIn caps the input area at 230.dp, and the text field's fillMaxSize fills whatever
        // height remains under that cap.
        Box(
            modifier =
                Modifier
                    .widthIn(min = 300.dp)
                    .heightIn(max = 230.dp)
                    .padding(horizontal = 20.dp)
                    .background(backgroundPrimary, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // With maxLength 5, pasting "abcdefg" stores "abcde", so the cap also holds for pasted
            // text and not only for typed characters.
            BasicTextField(
                value = edited.value,
                onValueChange = { newValue: String ->
                    // A non-positive maxLength means the input is not truncated
                    edited.value = if (maxLength > 0) newValue.take(maxLength) else newValue
                },
                modifier = Modifier.fillMaxSize().padding(20.dp),
                textStyle = TextStyle(color = Color.Black, fontSize = 18.sp),
                decorationBox = { innerTextField ->
                    if (edited.value.isEmpty()) {
                        // The placeholder is drawn under innerTextField and only while the stored
                        // value is empty, so it disappears as soon as the first character is
                        // entered.
                        Text(
                            text = placeholder,
                            color = Color(0xFFADAAAA),
                            fontSize = 18.sp,
                        )
                    }
                    innerTextField()
                },
            )
        }
        Spacer(modifier = Modifier.height(17.dp))
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Trimming happens only at submit, so "  Bob " is sent as "Bob" while the field still
            // shows the spaces. Blank input reaches onSubmit as "", with no check at this point.
            UiUtil.ImageButtonClick(
                onClick = { onSubmit(edited.value.trim()) },
                modifier =
                    Modifier.fillMaxWidth().background(primaryBlue, RoundedCornerShape(18.dp)),
                text = confirmText,
                textSize = 18,
                textColor = Color.White,
            )
            // Dismiss passes nothing back, and any partial edit stays in `edited` for the caller
            // to keep or discard.
            UiUtil.ImageButtonClick(
                onClick = onDismiss,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, Color.Black, RoundedCornerShape(18.dp)),
                text = dismissText,
                textSize = 18,
                textColor = Color.Black,
            )
        }
        // This bottom spacer is the card's only bottom padding below the buttons.
        Spacer(modifier = Modifier.height(36.dp))
    }
}
