/*
 * Wraps the Material3 Button and IconButton so that each click is routed through
 * DebounceClick.handle rather than straight to the caller's onClick. Each wrapper remembers a
 * random key and a coroutine scope for its composition, then passes them to that shared handler
 * together with the interval and onClick. Modifier, enabled and content pass through unchanged.
 * The two wrappers differ only in the button they wrap and in their default interval, which is
 * 3000 ms for Button and 500 ms for IconButton.
 */
package com.example.dymestyandroid.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import java.util.UUID

/**
 * 带防抖动的Button组件
 *
 * @param onClick 点击事件处理函数
 * @param modifier Modifier对象
 * @param interval 防抖动时间间隔（毫秒），默认3000ms（3秒）
 * @param enabled 是否启用
 * @param content Button内容
 */
@Composable
fun DebounceButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interval: Long = 3000L,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The key is remembered, so every click from this button instance reaches handle under the
    // same string across recompositions, and each instance gets its own key.
    val debounceKey = remember { UUID.randomUUID().toString() }
    // The scope is tied to this composition and is handed to handle with each click.
    val coroutineScope = rememberCoroutineScope()

    Button(
        onClick = {
            DebounceClick.handle(debounceKey, interval, coroutineScope, onClick)
        },
        modifier = modifier,
        enabled = enabled,
        content = content
    )
}

/**
 * 带防抖动的IconButton组件
 *
 * @param onClick 点击事件处理函数
 * @param modifier Modifier对象
 * @param interval 防抖动时间间隔（毫秒），默认500ms
 * @param enabled 是否启用
 * @param content IconButton内容
 */
@Composable
fun DebounceIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interval: Long = 500L,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // This is a separate random key for each IconButton instance, so its clicks are keyed apart
    // from those of every other button.
    val debounceKey = remember { UUID.randomUUID().toString() }
    val coroutineScope = rememberCoroutineScope()

    IconButton(
        onClick = {
            DebounceClick.handle(debounceKey, interval, coroutineScope, onClick)
        },
        modifier = modifier,
        enabled = enabled,
        content = content
    )
}
