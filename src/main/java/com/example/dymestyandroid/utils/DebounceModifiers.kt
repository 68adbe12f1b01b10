/*
 * Adds a clickable modifier that drops clicks arriving within interval milliseconds of the last
 * accepted one. The interaction source, the random key and the scope are created inside composed,
 * so each modified element gets its own. On a click, the last accepted time is read from
 * DebounceClick.clickTimeMap under that key. A missing entry counts as 0, so the first click
 * passes.
 */
package com.example.dymestyandroid.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import timber.log.Timber
import java.util.UUID

/**
 * 带防抖动的Modifier扩展函数
 *
 * @param interval 防抖动时间间隔（毫秒），默认500ms
 * @param enabled 是否启用（默认值为true）
 * @param onClick 点击事件处理函数
 */
fun Modifier.debounceClickable(
    interval: Long = 500L,
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier = composed {
    // The element gets its own interaction source, and indication is null, so no press ripple is
    // drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val clickKey = remember { UUID.randomUUID().toString() }
    val coroutineScope = rememberCoroutineScope()

    // For example, with an interval of 500 and a last accepted click at 1000, a click at 1400
    // gives 400 and is skipped, while a click at 1501 gives 501 and passes. A gap exactly equal to
    // the interval is also rejected.
    clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = {
            Timber.tag("DebounceClickable").d("🖱️ 点击事件触发: clickKey=$clickKey, enabled=$enabled")
            // 防抖动处理
            val currentTime = System.currentTimeMillis()
            val lastClickTime = DebounceClick.clickTimeMap[clickKey] ?: 0L
            val timeSinceLastClick = currentTime - lastClickTime
            Timber.tag("DebounceClickable").d("  ⏱️ 时间检查: currentTime=$currentTime, lastTime=$lastClickTime, timeSinceLastClick=$timeSinceLastClick, interval=$interval")

            if (timeSinceLastClick > interval) {
                Timber.tag("DebounceClickable").d("  ✅ 通过防抖动检查，执行onClick")
                // onClick runs before the time is stored, so if it throws, the stored time stays
                // unchanged and the next click is not blocked.
                onClick()
                // 更新点击时间
                DebounceClick.clickTimeMap[clickKey] = currentTime
            } else {
                // A rejected click does not refresh the stored time, so the window is always
                // measured from the last accepted click.
                Timber.tag("DebounceClickable").d("  ⚠️ 被防抖动拦截，跳过执行")
            }
        }
    )
}
