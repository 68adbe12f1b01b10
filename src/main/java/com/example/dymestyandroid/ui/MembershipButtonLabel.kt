/*
 * Draws a membership button's caption as bold 14sp text on one line; as a RowScope extension, it
 * can only be called inside a Row.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.MembershipButtonLabel(buttonText: String) {
    Text(
        text = buttonText,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
