/*
 * Holds a reusable no-argument composable that draws a right chevron, for use as a trailing icon.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

/**
 * Fixed at 18 dp; the null content description marks it as decorative, so screen readers skip it.
 */
val rightChevronIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.ic_right),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}
