/*
 * Draws a round 60dp mic button whose colour and icon follow the connection state. The state picks
 * an icon name, which is looked up at runtime in drawable and then mipmap resources under several
 * spellings. If none is found, a built-in platform icon chosen from the same state is used
 * instead. When disabled, the button is dimmed to 60% opacity and does not accept clicks.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.theme.infoDark
import com.example.dymestyandroid.ui.theme.infoLight
import com.example.dymestyandroid.ui.theme.textDarkGray

@Composable
fun AssistantMicActionButton(
    connected: Boolean,
    connecting: Boolean,
    status: String = "",
    disabled: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Connecting is checked before connected, so when both are true the colour is infoLight.
    val bgColor = when {
        connecting -> infoLight
        connected -> infoDark
        else -> textDarkGray
    }
    val iconName = resolveMicIconName(connected, connecting, status)
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(60.dp)
            .alpha(if (disabled) 0.6f else 1f),
        enabled = !disabled,
        shape = CircleShape,
        color = bgColor
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // 兜底：若找不到 drawable 资源，使用系统图标
            val drawableIdOrNull = getDrawableIdOrNull(LocalContext.current, iconName)
            // The tint is Unspecified so the drawable's own colours show, and the 64dp icon is
            // slightly larger than the 60dp surface.
            Icon(
                painter = painterResource(
                    id = drawableIdOrNull ?: when {
                        // This fallback keeps the same order as resolveMicIconName: connecting,
                        // then connected, then a status of "disconnected" in any letter case.
                        connecting -> android.R.drawable.ic_popup_sync
                        connected -> android.R.drawable.ic_btn_speak_now
                        status.equals("disconnected", ignoreCase = true) -> android.R.drawable.ic_menu_close_clear_cancel
                        else -> android.R.drawable.ic_media_play
                    }
                ),
                contentDescription = iconName,
                modifier = Modifier.size(64.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * The disconnected branch and the else branch return the same name, so status never changes the
 * name; it only matters in the platform-icon fallback.
 */
private fun resolveMicIconName(connected: Boolean, connecting: Boolean, status: String): String = when {
    connecting -> "ai_record_loading"
    connected -> "ai_record_stop"
    status.equals("disconnected", ignoreCase = true) -> "ai_record_default"
    else -> "ai_record_default"
}

/**
 * getIdentifier returns 0 when nothing matches, so the first non-zero id wins; null means all
 * eight lookups missed.
 */
private fun getDrawableIdOrNull(ctx: Context, name: String): Int? {
    // 尝试原名
    val resIdDrawable = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
    if (resIdDrawable != 0) return resIdDrawable
    val resIdMipmap = ctx.resources.getIdentifier(name, "mipmap", ctx.packageName)
    if (resIdMipmap != 0) return resIdMipmap
    // 尝试把 - 与 _ 相互替换
    val alt1 = name.replace('-', '_')
    var resId = ctx.resources.getIdentifier(alt1, "drawable", ctx.packageName)
    if (resId != 0) return resId
    resId = ctx.resources.getIdentifier(alt1, "mipmap", ctx.packageName)
    if (resId != 0) return resId
    val alt2 = name.replace('_', '-')
    resId = ctx.resources.getIdentifier(alt2, "drawable", ctx.packageName)
    if (resId != 0) return resId
    resId = ctx.resources.getIdentifier(alt2, "mipmap", ctx.packageName)
    if (resId != 0) return resId
    // 尝试驼峰风格
    val camel = camelize(name)
    resId = ctx.resources.getIdentifier(camel, "drawable", ctx.packageName)
    if (resId != 0) return resId
    resId = ctx.resources.getIdentifier(camel, "mipmap", ctx.packageName)
    if (resId != 0) return resId
    return null
}

/**
 * Splits on '-' and '_', uppercases each part's first letter if it is lowercase, joins the parts,
 * then lowercases the first character, so "ai-record_default" becomes "aiRecordDefault".
 */
private fun camelize(s: String): String {
    val joined = s.split('-', '_').joinToString("") { part ->
        part.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }
    return joined.replaceFirstChar { it.lowercase() }
}
