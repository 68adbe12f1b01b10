/*
 * Supplies the cancel label as a RowScope composable lambda that fits a button's content slot.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

/**
 * The string is looked up from the context each time the returned lambda runs, not when this
 * function is called.
 */
fun CancelButtonText(context: Context): @Composable RowScope.() -> Unit = {
    Text(
        text = context.getString(R.string.common_cancel),
        fontSize = 16.sp,
        color = Brand
    )
}
