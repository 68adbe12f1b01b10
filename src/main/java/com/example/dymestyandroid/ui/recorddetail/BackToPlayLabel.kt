/*
 * Renders the localized back-to-play string as 14 sp text inside a Row.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R

class BackToPlayLabel(private val context: Context) {
    /**
     * The RowScope receiver means Label can only be called within a Row's content.
     */
    @Composable
    fun RowScope.Label() {
        Text(text = context.getString(R.string.back_to_play), fontSize = 14.sp)
    }
}
