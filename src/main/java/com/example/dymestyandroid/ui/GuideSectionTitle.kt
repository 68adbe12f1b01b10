/*
 * Draws a section heading inside a lazy list item, but only when the section asks for one.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.theme.UserGuideColors

@Composable
private fun LazyItemScope.GuideSectionTitle(section: GuideListSection) {
    // A hidden title emits nothing, so it adds no padding either.
    if (!section.showTitle) return
    // Only the first section drops the 28 dp top gap, so the list starts flush.
    Text(
        text = section.title,
        color = UserGuideColors.primary,
        fontSize = 20.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(
            top = if (section.isFirst) 0.dp else 28.dp,
            bottom = 12.dp,
        ),
    )
}
