/*
 * Draws a set label as 16sp semibold text from the set string, with no explicit color; as an
 * operator invoke on RowScope it is called inside a Row's scope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

    class ScheduleSetButtonLabel(private val context: Context) {
        @Composable
        operator fun RowScope.invoke() {
            Text(text = context.getString(R.string.set), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
