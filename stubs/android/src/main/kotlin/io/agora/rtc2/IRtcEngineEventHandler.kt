/*
 * Stand-in for io.agora.rtc2.IRtcEngineEventHandler (Agora RTC full-sdk 4.2.6; see RtcEngine): the
 * engine's callbacks the app overrides, each a no-op by default, and the stats types they carry.
 */
package io.agora.rtc2

abstract class IRtcEngineEventHandler {
    open fun onError(err: Int) {}

    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onConnectionStateChanged(state: Int, reason: Int) {}

    open fun onTokenPrivilegeWillExpire(token: String?) {}

    open fun onAudioVolumeIndication(speakers: Array<out AudioVolumeInfo>?, totalVolume: Int) {}

    open fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {}

    open fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}

    open fun onAudioPublishStateChanged(channel: String?, oldState: Int, newState: Int, elapseSinceLastState: Int) {}

    open fun onAudioRouteChanged(routing: Int) {}

    open fun onRemoteAudioStats(stats: RemoteAudioStats?) {}

    open fun onLocalAudioStats(stats: LocalAudioStats?) {}

    open fun onLocalAudioStateChanged(state: Int, error: Int) {}

    open fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {}

    /** One speaker of onAudioVolumeIndication; uid 0 is the local user. Volume 0-255, vad 0/1. */
    class AudioVolumeInfo {
        @JvmField var uid: Int = 0
        @JvmField var volume: Int = 0
        /**
         * The SDK's AudioVolumeInfo also carries voicePitch; this one has no such field.
         */
        @JvmField var vad: Int = 0
    }

    /**
     * The SDK's stats classes carry more fields than these. The engine here never fires
     * onLocalAudioStats or onRemoteAudioStats, so no engine fills these.
     */
    class LocalAudioStats {
        @JvmField var numChannels: Int = 0
        @JvmField var sentSampleRate: Int = 0
        @JvmField var sentBitrate: Int = 0
        @JvmField var txPacketLossRate: Int = 0
        @JvmField var audioDeviceDelay: Int = 0
    }

    class RemoteAudioStats {
        @JvmField var uid: Int = 0
        @JvmField var quality: Int = 0
        @JvmField var networkTransportDelay: Int = 0
        @JvmField var jitterBufferDelay: Int = 0
        @JvmField var audioLossRate: Int = 0
        @JvmField var numChannels: Int = 0
        @JvmField var receivedSampleRate: Int = 0
        @JvmField var receivedBitrate: Int = 0
        @JvmField var totalFrozenTime: Int = 0
        @JvmField var frozenRate: Int = 0
    }
}
