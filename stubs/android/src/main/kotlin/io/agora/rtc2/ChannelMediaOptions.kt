/*
 * Stand-in for io.agora.rtc2.ChannelMediaOptions (Agora RTC full-sdk 4.2.6; see RtcEngine): the
 * options of joinChannel / updateChannelMediaOptions; null leaves a setting as it is.
 */
package io.agora.rtc2

class ChannelMediaOptions {
    @JvmField var publishCameraTrack: Boolean? = null
    @JvmField var publishMicrophoneTrack: Boolean? = null
    @JvmField var autoSubscribeAudio: Boolean? = null
    @JvmField var autoSubscribeVideo: Boolean? = null
    @JvmField var clientRoleType: Int? = null
    @JvmField var channelProfile: Int? = null
}
