/*
 * Reports a close's code and reason as a delegate error, then signals disconnection.
 */
package com.example.dymestyandroid.ai

import timber.log.Timber

internal fun WebSocketManager.notifyClosed(code: Int, reason: String) {
    Timber.tag("WebSocket").d("🔴 通知 delegate: 服务端断开连接")
    delegate?.didReceiveError("服务端断开连接: code=$code, reason=$reason")
    delegate?.didDisconnect()
}
