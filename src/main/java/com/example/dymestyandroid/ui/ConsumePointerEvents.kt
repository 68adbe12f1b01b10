/*
 * Marks every pointer change as consumed, so later handlers see the input as already handled.
 */
package com.example.dymestyandroid.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 消费并丢弃所有指针事件
 */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Loops until the surrounding coroutine is cancelled and never returns normally.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
