/*
 * Shows a full-width, rounded, lightly tinted banner with the number of active downloads, and
 * opens the download list on its record tab when tapped. When the count is zero or negative it
 * emits no UI at all, so callers can place it unconditionally.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.primaryBlueDark
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
internal fun DownloadCountBadge(
    activeDownloadCount: Int,
    navController: NavHostController,
) {
    if (activeDownloadCount <= 0) return
    Box(
        modifier =
            with(UiUtil) {
                // Clip and background come before the click modifier and the inner padding comes
                // after it, so the whole tinted area, padding included, responds to taps.
                Modifier
                    .then(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(primaryBlueDark.copy(alpha = 0.12f))
                    ).noRippleClick(
                        onClick = remember(navController) {
                            { navController.navigate("downloadList?tab=record") }
                        }
                    )
            }.padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The count fills the placeholder in a formatted string resource.
        Text(
            text = stringResource(R.string.file_downloading_count, activeDownloadCount),
            color = primaryBlueDark,
            fontSize = 14.sp
        )
    }
}
