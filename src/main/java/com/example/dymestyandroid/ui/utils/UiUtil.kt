/*
 * Provides shared Compose helpers: a system display-scale query, press-animation and debounced
 * no-ripple click modifiers, fixed-minimum text buttons, an icon-plus-text row and a centered
 * divider line. The click modifiers each keep their own remembered last-click timestamp. The
 * buttons route every tap through noRippleClick, so the debounce applies to all of them.
 * pressScaleElevate only reacts to presses that reach the interaction source it is given.
 */
package com.example.dymestyandroid.ui.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.SystemClock
import android.util.DisplayMetrics
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.locale.startActivitySafely

/**
 * Extensions declared as members of this object are only callable where UiUtil is in scope, for
 * example inside with(UiUtil) or through an import of the member.
 */
object UiUtil {
    /**
     * Opens a message link where openIn says: "in_app_browser" in the app's webview page,
     * "system_browser" in the system browser; any other value is ignored.
     */
    fun openUrl(context: Context, navController: NavHostController, url: String, openIn: String) {
        when (openIn) {
            "in_app_browser" -> navController.navigate("webview?title=&url=${Uri.encode(url)}")
            "system_browser" -> context.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    // 获取当前系统分辨率缩放
    fun getSystemDisplayScale(): Float {
        // Resources.getSystem() reports system-wide metrics, so configuration overrides made by
        // the app or an activity do not affect this value.
        val metrics = Resources.getSystem().displayMetrics

        return if (DisplayMetrics.DENSITY_DEVICE_STABLE > 0) {
            // The result is the current density divided by the stable density. For example, 480
            // over 420 gives about 1.14 after the user enlarges display size, and equal densities
            // give 1.
            metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEVICE_STABLE.toFloat()
        } else {
            // Falls back to no scaling when the stable density is not a positive value.
            1f  // 默认缩放
        }
    }

    // 返回弹簧按压物体放大缩小，增大阴影，回弹动画扩展方法
    // pressedScale：按压时放大的比例
    @Composable
    fun Modifier.pressScaleElevate(
        interactionSource: MutableInteractionSource,
        pressedScale: Float = 1.08f,          // 按压时放大的比例
        pressedElevation: Dp = 8.dp,         // 按压时阴影高度
        shape: Shape = CircleShape   // 形状（默认圆形）
    ): Modifier {
        // 监听是否在按压状态
        val isPressed by interactionSource.collectIsPressedAsState()

        // 动画缩放比例: 0.5 自然回弹
        val scale by animateFloatAsState(
            targetValue = if (isPressed) pressedScale else 1f,
            animationSpec = spring(
                // 越小越容易震动，1f 时不会震动
                dampingRatio = 0.5f,
                // 越大变化越快
                stiffness = 1500f
            ),
            finishedListener = null,
            label = "pressScale"
        )

        // 动画阴影
        val elevation by animateDpAsState(
            targetValue = if (isPressed) pressedElevation else 0.dp,
            animationSpec = spring(
                // 越小越容易震动，1f 时不会震动
                dampingRatio = 1f,
                // 越大变化越快
                stiffness = 1500f
            ),
            label = "pressElevation"
        )

        // 将动画 elevation 套到 shadow 里
        return this
            .shadow(elevation, shape, clip = false)
            .scale(scale)
    }

    // 透明快速点击不重复点击扩展方法
    @Composable
    fun Modifier.noRippleClick(
        enabled: Boolean = true,
        debounceMillis: Long = 500L,
        onClick: () -> Unit
    ): Modifier {
        // The timestamp starts at 0 and uptime is counted from boot, so the first click after
        // composition normally passes the check.
        val lastClickTime = remember { mutableLongStateOf(0L) }
        val interactionSource = remember { MutableInteractionSource() }

        // 用 remember 记住 onClick，使得 debouncedClick 不会每次都变化
        val debouncedClick = remember(debounceMillis, onClick) {
            {
                val now = SystemClock.uptimeMillis()
                // Rejected clicks leave the timestamp unchanged, so they do not extend the window.
                // With the default 500 ms, clicks at 10000, 10300 and 10600 fire at 10000 and
                // 10600 only.
                if (now - lastClickTime.longValue >= debounceMillis) {
                    lastClickTime.longValue = now
                    onClick()
                }
            }
        }

        // Setting indication to null removes the ripple. When enabled is false, clicks are not
        // delivered at all.
        return this.clickable(
            interactionSource = interactionSource,
            indication = null, // 禁用水波纹
            enabled = enabled,
            onClick = debouncedClick
        )
    }

    /**
     * The same click as [noRippleClick] on [modifier], for callers that name the modifier as the
     * first argument (`UiUtil.noRippleClick(modifier) { ... }`).
     */
    @JvmName("noRippleClickOn")
    @Composable
    fun noRippleClick(
        modifier: Modifier,
        enabled: Boolean = true,
        debounceMillis: Long = 500L,
        onClick: () -> Unit
    ): Modifier = modifier.noRippleClick(enabled = enabled, debounceMillis = debounceMillis, onClick = onClick)

    // 透明快速点击不重复点击、支持长按的扩展方法
    @Composable
    fun Modifier.noRippleCombinedClick(
        enabled: Boolean = true,
        debounceMillis: Long = 500L,
        onClick: () -> Unit,
        onLongClick: (() -> Unit)? = null
    ): Modifier {
        val lastClickTime = remember { mutableLongStateOf(0L) }
        val interactionSource = remember { MutableInteractionSource() }

        // 只对单击做防抖，长按直接传递
        val debouncedClick = remember(debounceMillis, onClick) {
            {
                val now = SystemClock.uptimeMillis()
                if (now - lastClickTime.longValue >= debounceMillis) {
                    lastClickTime.longValue = now
                    onClick()
                }
            }
        }

        // When onLongClick is null, no long-press action is attached and a hold does not trigger
        // the click handler.
        return this.combinedClickable(
            interactionSource = interactionSource,
            indication = null, // 禁用水波纹
            enabled = enabled,
            onLongClick = onLongClick,
            onClick = debouncedClick
        )
    }


    // 透明快速点击不重复点击带文本的图片按钮
    @Composable
    fun ImageButtonClick(
        onClick: () -> Unit,
        brush: Brush,
        radius: Int,
        text: String,
        textSize: Int,
        textColor: Color,
    ) {
        // The background is drawn before the click modifier, so the whole rounded area, at least
        // 100 by 33 dp, is tappable. The radius and font size are plain Ints converted to dp and
        // sp.
        Box(
            modifier = Modifier
                .widthIn(min = 100.dp)
                .heightIn(min = 33.dp)
                .background(brush = brush, shape = RoundedCornerShape(radius.dp))
                .noRippleClick(
                    onClick = { onClick() }
                ),
            contentAlignment = Alignment.Center
        )
        {
            Text(
                text = text,
                color = textColor,
                fontSize = textSize.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

    // 透明快速点击不重复点击带文本的图片按钮
    @Composable
    fun ImageButtonClick(
        onClick: () -> Unit,
        color: Color,
        radius: Int,
        text: String,
        textSize: Int,
        textColor: Color,
    ) {
        // Same as the brush variant except that it fills with a solid color.
        Box(
            modifier = Modifier
                .widthIn(min = 100.dp)
                .heightIn(min = 33.dp)
                .background(color = color, shape = RoundedCornerShape(radius.dp))
                .noRippleClick(
                    onClick = { onClick() }
                ),
            contentAlignment = Alignment.Center
        )
        {
            Text(
                text = text,
                color = textColor,
                fontSize = textSize.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

    // 透明快速点击不重复点击带文本的图片按钮
    @Composable
    fun ImageButtonClick(
        onClick: () -> Unit,
        modifier: Modifier,
        text: String,
        textSize: Int,
        textColor: Color,
    ) {
        // The caller's modifier is applied first, so any size it fixes takes precedence over the
        // 100 by 33 dp minimums. Its background and shape define how the button looks.
        Box(
            modifier = modifier
                .widthIn(min = 100.dp)
                .heightIn(min = 33.dp)
                .noRippleClick(
                    onClick = { onClick() }
                ),
            contentAlignment = Alignment.Center
        )
        {
            Text(
                text = text,
                color = textColor,
                fontSize = textSize.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

    // 文本前有一个icon的组合控件
    @Composable
    fun FirstIconAfterText(
        image: Int,
        content: String,
        fontSize: Int,
        fontWeight: FontWeight,
        fontColor: Color,
    ) {
        // The icon and the text are vertically centered and separated by a fixed 5 dp gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Here image is a drawable resource id. ContentScale.Inside can shrink the icon to fit
            // but never enlarges it.
            Image(
                painter = painterResource(id = image),
                contentDescription = "FirstImage",
                contentScale = ContentScale.Inside
            )
            // The fixed 22 sp line height keeps the row height steady whatever fontSize is passed.
            Text(
                text = content,
                color = fontColor,
                fontSize = fontSize.sp,
                fontWeight = fontWeight,
                lineHeight = 22.sp
            )
        }
    }

    // 横线
    @Composable
    fun RowLine(color: Color, paddingHorizontal : Int) {
        // The 22 dp box gives the divider vertical breathing room, with the 1 dp line centered
        // inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp),
            verticalArrangement = Arrangement.Center,    // 垂直居中
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            Spacer(
                Modifier.fillMaxWidth().height(1.dp).padding(horizontal = paddingHorizontal.dp)
                    .background(color)
            )
        }
    }
}
