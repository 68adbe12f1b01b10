/*
 * Asks the control channel, if one exists, to reconnect now, tagged network_available.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.kickControlOnNetworkAvailable() {
    controlChannel?.kickReconnect("network_available")
}
