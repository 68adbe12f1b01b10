/*
 * Stand-in for io.agora.rtc2.IAudioFrameObserver (Agora RTC full-sdk 4.2.6; see RtcEngine): raw PCM
 * frames by position. The stand-in engine only delivers record frames (the microphone).
 */
package io.agora.rtc2

import io.agora.rtc2.audio.AudioParams
import java.nio.ByteBuffer

interface IAudioFrameObserver {
    fun onRecordAudioFrame(
        channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int,
    ): Boolean

    fun onPlaybackAudioFrame(
        channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int,
    ): Boolean

    fun onMixedAudioFrame(
        channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int,
    ): Boolean

    fun onEarMonitoringAudioFrame(
        type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int,
        buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int,
    ): Boolean

    fun onPlaybackAudioFrameBeforeMixing(
        channelId: String?, uid: Int, type: Int, samplesPerChannel: Int, bytesPerSample: Int,
        channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int,
    ): Boolean

    /** A mask of Constants.POSITION_*. */
    fun getObservedAudioFramePosition(): Int

    /**
     * Unlike the SDK, the engine here never calls these getters, so any format they return is
     * ignored; the record format comes only from setRecordingAudioFrameParameters.
     */
    fun getRecordAudioParams(): AudioParams?

    fun getPlaybackAudioParams(): AudioParams?

    fun getMixedAudioParams(): AudioParams?

    fun getEarMonitoringAudioParams(): AudioParams?
}
