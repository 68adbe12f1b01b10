/*
 * Card composables that draw caller content on a LiquidGlassSurface and pick the glass tint from
 * the requested background colour. AppCard treats a colour equal to selectedBackground as the
 * selected state: it paints glassSelectedHighlight under the content and attaches an optional
 * ripple-free click. SimpleCard wraps AppCard without a click and lays its content out in a padded
 * column.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.glassSelectedHighlight
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    containerColor: Color = cardBackground,
    elevation: CardElevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    shape: Shape = RoundedCornerShape(AppDimens.cardCorner),
    cornerRadius: Dp = AppDimens.cardCorner,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 1. 处理点击逻辑
    val clickableModifier = if (onClick != null) {
        // The handler is wrapped in a lambda for noRippleClick; without a handler the caller's
        // modifier is passed through unchanged.
        modifier.noRippleClick { onClick() }
    } else {
        modifier // 如果没有 onClick，直接返回原始 modifier
    }

    // 2. 判断是否选中
    val isSelected = containerColor == selectedBackground
    // A colour becomes the tint only if it is not cardBackground, white, transparent or
    // selectedBackground. For example, Color.Red tints the glass red, while selectedBackground
    // falls back to the default tint and shows the highlight instead.
    val glassTint = when {
        // 自定义背景色直接作为tint；默认、纯白、透明或选中状态使用默认玻璃tint
        containerColor != cardBackground && containerColor != Color.White && containerColor != Color.Transparent && !isSelected -> containerColor
        else -> HomeLiquidGlassParams.defaultTint
    }
    // 3. 折射
    LiquidGlassSurface(
        modifier = clickableModifier,
        cornerRadius = cornerRadius,
        tint = glassTint
    ) {
        // 4. 绘制选中高亮覆盖层（用Box包裹，保证顺序）
        Box {
            if (isSelected) {
                // matchParentSize makes the highlight take the size of the content column without
                // affecting measurement, and the clip uses cornerRadius so it follows the surface
                // corners.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(cornerRadius))
                        .background(glassSelectedHighlight)
                )
            }
            // It is declared after the highlight so the content is drawn on top of it.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }
        }
    }
}

/**
 * A variant of [AppCard] that adds padding around its content.
 */
@Composable
fun SimpleCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(AppDimens.spaceMd),
    backgroundColor: Color = cardBackground,
    elevation: CardElevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    shape: Shape = RoundedCornerShape(AppDimens.cardCorner),
    content: @Composable ColumnScope.() -> Unit
) {
    // cornerRadius is not passed, so these surfaces always use AppDimens.cardCorner.
    AppCard(
        modifier = modifier,
        onClick = null,
        containerColor = backgroundColor,
        elevation = elevation,
        shape = shape
    ) {
        // The padding sits on an inner column, so contentPadding lies inside the glass surface.
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
