/*
 * Renders a decorative image whose drawable switches between the show and hide icons based on one
 * Boolean.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.example.dymestyandroid.R

/**
 * 密码可见状态图标
 * isVisible：当前密码是否可见，决定显示哪个图标
 */
@Composable
fun IconInputFieldVisibilityIcon(isVisible: Boolean) {
    // A null contentDescription leaves accessibility services nothing to announce.
    Image(
        painterResource(if (isVisible) R.drawable.icon_show else R.drawable.icon_hide),
        contentDescription = null
    )
}
