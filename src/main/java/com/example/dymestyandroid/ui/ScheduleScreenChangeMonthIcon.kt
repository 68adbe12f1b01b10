/*
 * Draws the fixed change-month-or-year drawable as a 24 dp image that is scaled down only if it is
 * larger.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

/**
 * Takes no icon id, so every caller gets the same bundled drawable.
 */
@Composable
internal fun ScheduleScreenChangeMonthIcon(modifier: Modifier) {
    // The content description is a fixed string.
    Image(
        painter = painterResource(R.drawable.change_month_or_year), contentDescription = "changeMonthOrYear",
        modifier = modifier.size(24.dp),
        contentScale = ContentScale.Inside
    )
}
