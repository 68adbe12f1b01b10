/*
 * Broadcasts ErrorEvent values to all current collectors of errorEvents; both emitError overloads
 * log first, then publish.
 */
package com.example.dymestyandroid.api

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import timber.log.Timber

object ErrorEventBus {
    /**
     * No replay or buffer, so emit waits for collectors, and events sent without one are lost.
     */
    private val _errorEvents = MutableSharedFlow<ErrorEvent>()
    val errorEvents: SharedFlow<ErrorEvent> = _errorEvents.asSharedFlow()

    suspend fun emitError(code: Int, message: String = ErrorCode.getMessage(code)) {
        Timber.tag("ErrorEventBus").d("📢 发送错误事件: $message")
        _errorEvents.emit(ErrorEvent(code = code, message = message))
    }

    /**
     * Code stays at the ErrorEvent default of -1.
     */
    suspend fun emitError(message: String) {
        Timber.tag("ErrorEventBus").d("📢 发送错误事件: $message")
        _errorEvents.emit(ErrorEvent(message = message))
    }
}
