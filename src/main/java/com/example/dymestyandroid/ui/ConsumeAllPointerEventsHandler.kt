/*
 * A shared stateless pointer handler that blocks input for a modifier by consuming every event in
 * a loop.
 */
package com.example.dymestyandroid.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * PointerInputEventHandler 的单例实现，消费并丢弃所有指针事件
 */
object ConsumeAllPointerEventsHandler : PointerInputEventHandler {
    /**
     * Never finishes by itself; it only stops when its pointer input coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            consumePointerEvents()
        }
    }
}
