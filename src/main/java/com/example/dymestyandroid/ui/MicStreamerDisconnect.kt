/*
 * Ends a streaming session, then closes its socket with normal closure code 1000. The legacy path
 * sends one JSON end message, while the V2 path finishes and disposes each present uplink client
 * and then sends end messages for the absent channels.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.AudioUplinkMessages

import kotlinx.coroutines.withTimeout

import okhttp3.WebSocket

import okio.ByteString.Companion.toByteString

import org.json.JSONObject

import timber.log.Timber

internal suspend fun MicStreamer.disconnectUplinkAndSocket(
    wasV2: Boolean,
    u1: AudioUplinkClient?,
    u2: AudioUplinkClient?,
    currentSocket: WebSocket,
) {
    if (!wasV2) {
        try {
            val endMsg = JSONObject().apply {
                put("action", "multi_translate_end")
                put("messageId", "end-" + System.currentTimeMillis())
            }.toString()
            // send returns false when the message is refused, and that refusal is reported with
            // the current connection generation.
            if (!currentSocket.send(endMsg.toByteArray(Charsets.UTF_8).toByteString())) {
                onSendRejected?.invoke(connectionGeneration.get(), true, "user_stop")
            }
            Timber.tag("MicStreamer").d("📤 [断开连接] 发送结束翻译消息")
        } catch (e: Exception) {
            Timber.tag("MicStreamer").e(e, "❌ [断开连接] 发送结束消息失败")
        }
    } else {
        // Each finish gets three seconds, and the client is disposed whether or not finish
        // succeeds.
        listOfNotNull(u1, u2).forEach { c: AudioUplinkClient ->
            runCatching { withTimeout(3_000) { finishUplinkClient(c) } }
                .onFailure { Timber.tag("MicStreamer").w(it, "uplink finish on disconnect") }
            c.dispose()
        }
        for (ch in 1..2) {
            // Only channels without a client get a direct end message: with u1 present and u2
            // null, one message goes out for channel 2.
            if ((if (ch == 1) u1 else u2) == null) {
                val endMsg = AudioUplinkMessages.buildEnd(
                    "end-$ch-${System.currentTimeMillis()}",
                    "multi_translate_end",
                    ch,
                    0L,
                    true,
                )
                currentSocket.send(endMsg.toByteArray(Charsets.UTF_8).toByteString())
            }
        }
        Timber.tag("MicStreamer").d("📤 [断开连接] AudioUplink finish")
    }
    runCatching { currentSocket.close(1000, "user_stop") }
}
