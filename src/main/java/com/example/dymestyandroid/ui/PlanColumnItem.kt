/*
 * Describes one entry of a plan column as either styled text or a fixed-size icon, so a renderer
 * can branch over exactly two cases.
 */
package com.example.dymestyandroid.ui

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

sealed class PlanColumnItem {
    data class TextItem(
        val text: String,
        val fontSize: TextUnit = 12.sp,
        val fontWeight: FontWeight = FontWeight.Normal
    ) : PlanColumnItem()

    data class IconItem(
        val resId: Int,
        val width: Dp,
        val height: Dp
    ) : PlanColumnItem()
}
