/*
 * Lays out bottom action bars for Compose screens. ActionBar stacks an optional divider above a
 * padded full-width Row and hands the caller's RowScope content straight to that Row, so children
 * can use weight; they are centered vertically and separated by a fixed gap. DualActionBar builds
 * on ActionBar with two AppButtons, the secondary on the left and the primary on the right, each
 * weighted 1f so they share the width equally. Neither composable holds state: labels, click
 * callbacks, types and enabled flags all come from the caller on every recomposition.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.dividerLight

// 可复用底栏操作容器
// 支持的控件：分隔线、控件位置
// 入参（类型、作用）：modifier Modifier（外层修饰）、showDivider Boolean（是否显示顶部分隔线）、dividerColor Color（分隔线颜色）、padding PaddingValues（内容内边距）、spacing Dp（子项间距）、content（横向排列的底栏内容）
// 颜：横向操作按钮容器，子项垂直居中
// 组件语义：业务复用层，不承载页面状态决策
@Composable
fun ActionBar(
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    dividerColor: Color = dividerLight,
    padding: PaddingValues = PaddingValues(horizontal = AppDimens.pageInset, vertical = AppDimens.componentGap),
    spacing: Dp = AppDimens.buttonGap,
    content: @Composable RowScope.() -> Unit
) {
    // 底栏容器
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The divider is placed in the Column before the Row, so it spans the Column's width and
        // is not inset by the content padding; when showDivider is false nothing takes its place
        // and the Row starts at the top.
        if (showDivider) {
            // Only the color is set here, so thickness is the HorizontalDivider default.
            HorizontalDivider(color = dividerColor)
        }
        // 内容区间
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

// 双按钮动作栏
// 支持的控件：分隔线、控件位置
// 入参（类型、作用）：primaryText String（主按钮文本）、onPrimaryClick Function0（主按钮点击回调）、secondaryText String（次按钮文本）、onSecondaryClick Function0（次按钮点击回调）、primaryType AppButtonType（主按钮语义）、secondaryType AppButtonType（次按钮语义）、showDivider Boolean（是否显示顶部分隔线）、spacing Dp（按钮间距）、primaryEnabled Boolean（主按钮可用状态）、secondaryEnabled Boolean（次按钮可用状态）
// 再用组件：本层 ActionBar + AppButton
// 颜：在底部提供“次动作 + 主动作”左右双按钮，按钮等宽
// 抽象方法：固定左侧次动作、右侧主动作的顺序
// 组件语义：业务布局组合层，只做排版，不处理业务数据
@Composable
fun DualActionBar(
    primaryText: String,
    onPrimaryClick: () -> Unit,
    secondaryText: String,
    onSecondaryClick: () -> Unit,
    modifier: Modifier = Modifier,
    primaryType: AppButtonType = AppButtonType.PRIMARY,
    secondaryType: AppButtonType = AppButtonType.SECONDARY,
    showDivider: Boolean = true,
    spacing: Dp = AppDimens.buttonGap,
    primaryEnabled: Boolean = true,
    secondaryEnabled: Boolean = true
) {
    // No padding is passed, so ActionBar's default insets apply. With equal weights the gap is
    // taken first: a row 360dp wide after padding with spacing 12dp gives each button (360 − 12) /
    // 2 = 174dp.
    ActionBar(
        modifier = modifier,
        showDivider = showDivider,
        spacing = spacing
    ) {
        // 左侧次动作
        AppButton(
            text = secondaryText,
            onClick = onSecondaryClick,
            modifier = Modifier.weight(1f),
            type = secondaryType,
            enabled = secondaryEnabled
        )
        // 右侧主动作
        AppButton(
            text = primaryText,
            onClick = onPrimaryClick,
            modifier = Modifier.weight(1f),
            type = primaryType,
            enabled = primaryEnabled
        )
    }
}
