/*
 * Forwards an open event to didConnect; without a delegate, nothing happens.
 */
package com.example.dymestyandroid.ai

internal fun WebSocketManager.notifyOpen() {
    delegate?.didConnect()
}
