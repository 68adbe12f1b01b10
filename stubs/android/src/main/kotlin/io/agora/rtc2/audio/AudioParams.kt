/*
 * Stand-in for io.agora.rtc2.audio.AudioParams (Agora RTC full-sdk 4.2.6; see io.agora.rtc2.RtcEngine):
 * the audio format an IAudioFrameObserver asks for at one frame position.
 */
package io.agora.rtc2.audio

class AudioParams(
    @JvmField var sampleRate: Int,
    @JvmField var channel: Int,
    @JvmField var mode: Int,
    @JvmField var samplesPerCall: Int,
)
