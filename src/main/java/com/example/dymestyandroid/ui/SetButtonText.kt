/*
 * Supplies the set-action label as a RowScope composable lambda in 16 sp semibold text; no color
 * is passed, so Text uses its default.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

/**
 * Calling this only builds the lambda; the string resource is read from the context when the
 * lambda runs inside composition.
 */
fun SetButtonText(context: Context): @Composable RowScope.() -> Unit = {
    Text(
        text = context.getString(R.string.set),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}
