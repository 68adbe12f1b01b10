/*
 * Draws a cancel label as 16sp Brand-colored text from the common_cancel string, read through the
 * given Context, and is called as an extension inside a Row's scope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

    /**
     * The Context is kept only to read the string resource when the label is drawn.
     */
    class ScheduleCancelButtonLabel(private val context: Context) {
        @Composable
        operator fun RowScope.invoke() {
            Text(text = context.getString(com.example.dymestyandroid.R.string.common_cancel), color = Brand, fontSize = 16.sp)
        }
    }
