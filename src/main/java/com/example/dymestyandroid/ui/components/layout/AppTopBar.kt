/*
 * Draws a full-width top bar with an optional debounced back button, a title area that takes the
 * leftover width, and a trailing row of caller-supplied actions. The bar pads itself below the
 * status-bar inset plus 12dp, then applies the given height and horizontal padding. A pointer
 * handler sees every press in the Initial pass and clears focus without consuming the event, so
 * buttons still get their clicks. The time of the last accepted back click is kept in remembered
 * state, so it survives recomposition.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary

// 通用顶部标题栏
// 支持自定义标题内容、动作按钮和背景色
// 自动处理状态栏安全区
// 避免快速连击重复返回
@Composable
fun AppTopBar(
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    showBackButton: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    containerColor: Color = Color.Transparent,
    contentColor: Color = textPrimary,
    height: Dp = 48.dp,
    titleContent: (@Composable () -> Unit)? = null,
    horizontalPadding: Dp = pageContentHorizontalPadding,
    /** Rounds the bar's lower corners, for bars drawn as a card over the page. */
    cornerRadius: Dp = 0.dp
) {
    // 顶部栏自带 500ms 防抖，避免左上角返回按钮被快速连击后多次回退。
    val lastBackClickTimeMs = remember { mutableStateOf(0L) }
    // 点击顶部栏时清除焦点。
    val focusManager = LocalFocusManager.current
    // Children that read LocalContentColor pick up contentColor, so caller-supplied title content
    // and actions can match the default title text.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // Order matters here: background comes before the inset padding, so it also paints behind
        // the status bar. The bar's full height is the status-bar inset plus 12dp plus height.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .then(
                    if (cornerRadius > 0.dp) {
                        Modifier.clip(RoundedCornerShape(bottomStart = cornerRadius, bottomEnd = cornerRadius))
                    } else {
                        Modifier
                    }
                )
                .background(containerColor)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(top = 12.dp)
                .height(height)
                .padding(horizontal = horizontalPadding)
                .pointerInput(Unit) {
                    // 点击只用于清焦收键盘，不占用按钮自己的点击事件。
                    awaitEachGesture {
                        // The Initial pass with requireUnconsumed = false sees the down before
                        // children handle it, even if it was already consumed. Nothing here
                        // consumes it.
                        awaitFirstDown(
                            requireUnconsumed = false,
                            pass = PointerEventPass.Initial
                        )
                        // Runs for any press inside the bar, including presses on the back button
                        // and the actions.
                        focusManager.clearFocus()
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBackButton) {
                // A click within 500ms of the last accepted one is dropped. For example, if a
                // click was accepted at 10,000ms, a click at 10,400 is ignored because 400 ≤ 500,
                // and a click at 10,501 goes through.
                GlassCircleIconButton(
                    iconResId = R.drawable.ic_back,
                    onClick = {
                        val now = System.currentTimeMillis()
                        if (now - lastBackClickTimeMs.value <= 500L) {
                            // Returning early leaves the stored time unchanged, so the window
                            // always counts from the last accepted click, not the last tap.
                            return@GlassCircleIconButton
                        }
                        lastBackClickTimeMs.value = now
                        onBackClick()
                    },
                    size = 40.dp
                )
                // The gap appears only with the back button, so a hidden button lets the title
                // start right at the horizontal padding.
                Spacer(modifier = Modifier.width(AppDimens.buttonGap))
            }
            // weight(1f) gives the title all the width not used by the back button and actions, so
            // a long title ellipsizes instead of pushing the actions off the bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    // 标题区占满剩余宽度，与右侧动作区之间留出间距。
                    .padding(end = 8.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // When titleContent is given, title is ignored.
                if (titleContent != null) {
                    titleContent()
                } else if (title.isNotEmpty()) {
                    // A title that is empty and has no titleContent leaves this box empty, but it
                    // still takes up its width.
                    Text(
                        text = title,
                        color = contentColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
            // An empty actions lambda leaves this row with nothing in it.
            Row(
                modifier = Modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // actions runs in RowScope, so callers can apply Row modifiers such as weight or
                // align to their items.
                actions()
            }
        }
    }
}

/*
 * Holds a private row-scoped composable lambda that emits no content.
 */
private val appTopBarRowContent: @Composable RowScope.() -> Unit = { }
