/*
 * Renders one list row in Compose: a single-line title on the left, a single-line value pushed to
 * the right edge, and an optional trailing arrow or edit icon, with an optional divider below. The
 * row becomes tappable only when onClick is supplied, and then it uses UiUtil's noRippleClick, so
 * a tap shows no ripple. Sizes default to AppDimens and colours to theme values, so callers pass
 * only what differs.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.dividerLight
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * 标准列表行：左标题 / 右值 / 可选右箭头或编辑图标；高度、间距、分割线均走 [AppDimens] / 主题色。
 */
@Composable
fun ItemRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    showArrow: Boolean = false,
    showEdit: Boolean = false,
    onClick: (() -> Unit)? = null,
    height: Dp = AppDimens.listRowCompact,
    horizontalPadding: Dp = AppDimens.spaceMd,
    trailingIconSpacing: Dp = AppDimens.spaceSm,
    showBottomDivider: Boolean = false,
    titleStyle: TextStyle = TextStyle(color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Normal),
    valueStyle: TextStyle = TextStyle(color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Normal),
    dividerColor: Color = dividerLight,
    emptyValueText: String = ""
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The click modifier is built only when onClick is non-null; otherwise the row gets a
        // plain Modifier and ignores taps.
        val clickableModifier = if (onClick != null) {
            with(UiUtil) { Modifier.noRippleClick { onClick() } }
        } else {
            Modifier
        }
        // The clickable modifier comes after height but before the horizontal padding, so the tap
        // area covers the full row width, padding included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .then(clickableModifier)
                .padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title has no weight, so it is measured first at its natural width; a long title
            // can squeeze the value before it ellipsizes.
            Text(
                text = title,
                style = titleStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the value all the remaining width so TextAlign.End pins it to the
            // right. A blank value such as "  " shows emptyValueText instead, which is empty by
            // default.
            Text(
                text = if (value.isBlank()) emptyValueText else value,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = valueStyle,
            )
            Spacer(Modifier.width(trailingIconSpacing))
            // The 20dp slot is reserved even when no icon is shown, so values in stacked rows end
            // at the same x position.
            Box(modifier = Modifier.width(20.dp), contentAlignment = Alignment.CenterEnd) {
                // The arrow takes priority when both flags are true; with neither flag the box
                // stays empty.
                when {
                    showArrow -> Icon(
                        painter = painterResource(id = R.drawable.ic_right),
                        contentDescription = null,
                        tint = textPrimary,
                    )
                    showEdit -> Icon(
                        painter = painterResource(id = R.drawable.ic_edit),
                        contentDescription = null,
                        tint = textPrimary,
                    )
                }
            }
        }
        // Padding is applied before background, so the 1dp line is inset by horizontalPadding on
        // both ends.
        if (showBottomDivider) {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(start = horizontalPadding, end = horizontalPadding)
                    .background(dividerColor),
            )
        }
    }
}
