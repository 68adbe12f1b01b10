/*
 * Defines the app's spacing and component sizes in dp. Several semantic names alias base values,
 * so changing a base value such as spaceSm or spaceMd also changes every name built on it.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.unit.dp

/** 尺寸层（D）：语义间距与组件尺寸（dp）。 */
object AppDimens {
    val spaceSm = 8.dp
    val spaceMd = 11.dp
    val pageInset = spaceMd
    val componentGap = spaceSm
    /** 与 [pageInset] 同值 */
    val buttonGap = pageInset
    val iconButtonSize = 40.dp
    /** 录音等底部功能区域按钮大圆尺寸 */
    val recordControlButtonSize = 64.dp
    val buttonHeight = 40.dp
    val dialogButtonHeight = 48.dp
    /**
     * This resolves through buttonGap and pageInset to spaceMd, which is 11dp.
     */
    val buttonHorizontalPadding = buttonGap
    val cardCorner = 20.dp
    val dialogCorner = 20.dp
    /** 弹窗标题行上内边距（默认 24） */
    val dialogPaddingTop = 24.dp
    /** 弹窗左右内边距（默认 24） */
    val dialogPaddingHorizontal = 24.dp
    /** 弹窗底部内边距（默认 20） */
    val dialogPaddingBottom = 20.dp
    /** 列表内容行高 */
    val listRowContent = 72.dp
    /** 列表紧凑行高 */
    val listRowCompact = 60.dp
    /**
     * This resolves through componentGap to spaceSm, which is 8dp.
     */
    val listRowGap = componentGap
    val listRowGapHalf = 4.dp

    /**
     * This can be const because it is a plain Float; Dp values cannot be const.
     */
    const val dialogWidthFraction = 0.78f
}
