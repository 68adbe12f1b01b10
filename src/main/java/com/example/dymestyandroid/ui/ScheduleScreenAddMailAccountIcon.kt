/*
 * Draws the add-mail-account toolbar image from a caller-supplied drawable id, fixed at 24 dp and
 * shrunk only if it is larger.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The size is chained after the caller's modifier, so it applies on top of whatever the caller
 * set.
 */
@Composable
internal fun ScheduleScreenAddMailAccountIcon(addMailAccountToolbarIcon: Int, modifier: Modifier) {
    Image(
        painter = painterResource(addMailAccountToolbarIcon), contentDescription = "addMailAccountButton",
        modifier = modifier.size(24.dp),
        contentScale = ContentScale.Inside
    )
}
