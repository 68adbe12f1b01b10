/*
 * Draws a coloured dot and a codec label inside one Row, and one boolean drives both the colour
 * and the text so they never disagree, while the caller handles placement.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.theme.success

/**
 * Fixed red for the OPUS case, where the PCM case takes the theme's success colour instead.
 */
private val OpusRed = Color(0xFFE53935)

/**
 * uplink 编码指示：8dp 前导间距 + 6dp 圆点 + 4dp 间距 + "PCM"/"OPUS"（12sp，成功色 / 红色）。
 *
 * `isPcm == null` 时不渲染；[modifier] 由调用方决定定位（如 `Modifier.align(...)`）。
 */
@Composable
fun UplinkCodecBadge(
    isPcm: Boolean?,
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so a null value leaves no empty Row or leading gap in the
    // layout.
    val codec = isPcm ?: return
    val color = if (codec) success else OpusRed
    val label = if (codec) "PCM" else "OPUS"
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Spacer(modifier = Modifier.width(8.dp))
        // A Spacer with a clipped circular background serves as the dot and has no content of its
        // own.
        Spacer(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )
    }
}
