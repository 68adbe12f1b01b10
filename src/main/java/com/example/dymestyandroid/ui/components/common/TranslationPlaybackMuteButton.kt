/*
 * A stateless wrapper: the caller owns the muted flag and must flip it in onToggle, while this
 * only picks the icon and fixes size, padding and tint.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.textPrimary

/**
 * 圆形毛玻璃静音按钮，40×40。
 * 资源：`icon_on` / `icon_off`。`isMuted == true` 时显示 `icon_off`。
 */
@Composable
fun TranslationPlaybackMuteButton(
    isMuted: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val iconRes = if (isMuted) R.drawable.icon_off else R.drawable.icon_on
    // The given modifier goes straight to the button, so placement stays with the caller.
    GlassCircleIconButton(
        iconResId = iconRes,
        onClick = onToggle,
        modifier = modifier,
        size = 40.dp,
        iconPadding = 10.dp,
        iconTint = textPrimary,
    )
}
