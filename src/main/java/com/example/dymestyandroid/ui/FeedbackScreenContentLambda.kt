/*
 * Builds the body of an exposed dropdown box for choosing a feedback type: a read-only outlined
 * text field that anchors the menu, and a menu with one item per Type entry. The two MutableState
 * fields are shared with the caller. The expanded flag drives both the trailing arrow and the
 * menu's visibility, and picking an item writes feedbackType. The lambda needs an
 * ExposedDropdownMenuBoxScope receiver, so it only works as the content of ExposedDropdownMenuBox,
 * which supplies menuAnchor and ExposedDropdownMenu.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.theme.backgroundTertiary

/**
 * feedbackString is a plain String fixed at construction, so the field shows it as given and does
 * not itself follow later writes to feedbackType. Writes to the two MutableState fields recompose
 * every caller that reads them.
 */
@OptIn(ExperimentalMaterial3Api::class)
private class FeedbackScreenContentLambda(
    val feedbackString: String,
    val feedbackTypeMenuExpanded: MutableState<Boolean>,
    val feedbackType: MutableState<Type>
) {
    // Read-only text field showing the selected feedback type, anchoring the type menu.
    val content: @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
        OutlinedTextField(
            value = feedbackString,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            textStyle = TextStyle(color = Color.Black, fontSize = 16.sp),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = feedbackTypeMenuExpanded.value)
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.Black,
                unfocusedTextColor = Color.Black,
                disabledTextColor = Color.Black,
                focusedContainerColor = backgroundTertiary,
                unfocusedContainerColor = backgroundTertiary,
                disabledContainerColor = backgroundTertiary,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent
            )
        )
        ExposedDropdownMenu(
            expanded = feedbackTypeMenuExpanded.value,
            onDismissRequest = { feedbackTypeMenuExpanded.value = false }
        ) {
            // Items follow the order of Type.entries and are labelled with each constant's name. A
            // click stores the type and then sets expanded to false, closing the menu just as
            // dismissal does.
            Type.entries.forEach { type ->
                DropdownMenuItem(
                    text = { Text(type.name) },
                    onClick = {
                        feedbackType.value = type
                        feedbackTypeMenuExpanded.value = false
                    }
                )
            }
        }
    }
}
