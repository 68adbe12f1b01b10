/*
 * Reports a failure's message as a delegate error, then signals disconnection.
 */
package com.example.dymestyandroid.ai

import timber.log.Timber

internal fun WebSocketManager.notifyFailure(t: Throwable) {
    Timber.tag("WebSocket").e("❌ 通知 delegate: 连接失败")
    delegate?.didReceiveError("连接失败: ${t.message}")
    delegate?.didDisconnect()
}
