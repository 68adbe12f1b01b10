/*
 * Draws a tinted, rounded, full-width banner with the active translation download count, shown
 * only while that count is above zero; tapping it navigates to the download list's translation
 * tab.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
private fun TranslationDownloadingCountBanner(
    activeTranslationDownloadCount: Int,
    navController: NavHostController,
) {
    // Zero or negative counts render nothing, so the banner takes no space.
    if (activeTranslationDownloadCount > 0) {
        val horizontalPadding = 12.dp
        // Padding comes before clip and background, so the tinted rounded shape sits inset 12 dp
        // per side with 8 dp below it.
        val modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(primaryBlueDark.copy(alpha = 0.12f))
        // The 12/10 dp padding added after the click wrapper insets the text inside the tinted
        // box.
        Box(
            modifier = UiUtil.noRippleClick(modifier, onClick = {
                navController.navigate("downloadList?tab=translation")
            }).padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text(
                text = stringResource(R.string.translation_downloading_count, activeTranslationDownloadCount),
                color = primaryBlueDark,
                fontSize = 14.sp,
            )
        }
    }
}
