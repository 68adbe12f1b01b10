/*
 * A heartbeat tick just calls WebSocketManager.sendHeartbeat.
 */
package com.example.dymestyandroid.ai

internal fun WebSocketManager.sendHeartbeatTick() {
    sendHeartbeat()
}
