/*
 * Passes a channel-join event to onJoinedChannel only if its attempt is still current.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.joinedChannelIfCurrent(
    attempt: Long,
    channel: String,
    uid: Int,
    elapsed: Int
) {
    if (attempt != sessionAttempt) return
    onJoinedChannel(channel, uid, elapsed)
}
