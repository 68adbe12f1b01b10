/*
 * Supplies one shared label lambda that shows the localized common_cancel string in white,
 * centered, 15 sp, normal-weight text.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

object ComposableSingletonsVoiceHoldToTalkKt {
    /**
     * Declared with a BoxScope receiver so it can be passed where box content is expected. The
     * receiver is unused. The padding is 28 dp horizontal and 10 dp vertical around the text.
     */
    internal val `lambda$1655229237`: @Composable BoxScope.() -> Unit = {
        Text(
            stringResource(R.string.common_cancel),
            Modifier.padding(horizontal = 28.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
