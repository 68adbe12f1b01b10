/*
 * Lazy-list item for the top of the review list, showing the banner with the count, an 8 dp gap,
 * and then a semibold 16 sp heading taken from string resources.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

internal class ReviewContentBannerItem(
    private val count: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // count is passed to the banner unchanged.
        AiCorrectReviewBanner(count = count)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.record_detail_ai_correct_suggested),
            modifier = Modifier.padding(vertical = 8.dp),
            color = OnSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
