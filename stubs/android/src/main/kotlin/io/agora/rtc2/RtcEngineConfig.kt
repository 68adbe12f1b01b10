/*
 * Stand-in for io.agora.rtc2.RtcEngineConfig (Agora RTC full-sdk 4.2.6; see RtcEngine): what
 * RtcEngine.create is given.
 */
package io.agora.rtc2

import android.content.Context

class RtcEngineConfig {
    @JvmField var mContext: Context? = null
    @JvmField var mAppId: String? = null
    @JvmField var mAreaCode: Int = -1
    @JvmField var mEventHandler: IRtcEngineEventHandler? = null
    @JvmField var mChannelProfile: Int = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
    @JvmField var mAudioScenario: Int = 0
}
