/*
 * List rows for settings-style cards: AppListItem lays out an optional leading icon, a title with
 * an optional subtitle under it and a trailing slot, which defaults to the ic_right chevron drawn
 * by a private composable lambda at a fixed 18 dp size. NavigationListItem is the row that opens
 * another page; SwitchListItem carries a switch, and a tap anywhere on the row toggles it.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.switchOffColor
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Passing null as the content description marks the image as decorative, so accessibility services
 * skip it.
 */
private val appListItemIcon: @Composable () -> Unit = {
    Image(
        painterResource(R.drawable.ic_right),
        null,
        Modifier.size(18.dp)
    )
}

/**
 * 通用列表行：左侧可选图标 / 标题与副标题 / 右侧内容（默认右箭头）。
 * onClick 为 null 时整行不可点击。
 */
@Composable
fun AppListItem(
    title: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: (@Composable () -> Unit)? = null,
    fontSize: TextUnit = 16.sp,
    trailing: @Composable () -> Unit = appListItemIcon,
) {
    val clickModifier = if (onClick != null) {
        with(UiUtil) { Modifier.noRippleClick { onClick() } }
    } else {
        Modifier
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = AppDimens.listRowCompact)
            .then(clickModifier)
            .padding(horizontal = AppDimens.spaceMd, vertical = AppDimens.listRowGapHalf),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                icon()
            }
            Spacer(Modifier.width(AppDimens.spaceSm))
        }
        // The text column takes the width left over by the icon and the trailing slot, so a long
        // title ellipsizes instead of pushing the trailing content off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = title,
                color = textPrimary,
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    text = subtitle,
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(AppDimens.spaceSm))
        trailing()
    }
}

/** A row that opens another page; the chevron on the right says so. */
@Composable
fun NavigationListItem(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: (@Composable () -> Unit)? = null,
    fontSize: TextUnit = 16.sp,
) {
    AppListItem(
        title = title,
        onClick = onClick,
        modifier = modifier,
        subtitle = subtitle,
        icon = icon,
        fontSize = fontSize,
    )
}

/** A row with a switch; tapping the row or the switch asks for the opposite state. */
@Composable
fun SwitchListItem(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    AppListItem(
        title = title,
        onClick = { onCheckedChange(!checked) },
        modifier = modifier,
        subtitle = subtitle,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = primaryBlue,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = switchOffColor,
                    uncheckedBorderColor = switchOffColor,
                ),
            )
        },
    )
}
