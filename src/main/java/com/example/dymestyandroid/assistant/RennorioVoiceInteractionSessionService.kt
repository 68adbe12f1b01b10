/*
 * Session service that gives the platform a new RennorioVoiceInteractionSession for every request,
 * using this service as its context; the args bundle is ignored.
 */
package com.example.dymestyandroid.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSessionService
import timber.log.Timber

/**
 * Android 系统级语音交互 Session Service。
 */
class RennorioVoiceInteractionSessionService : VoiceInteractionSessionService() {

    override fun onNewSession(args: Bundle?): RennorioVoiceInteractionSession {
        Timber.tag("RennorioVoice").d("创建新的 VoiceInteractionSession")
        return RennorioVoiceInteractionSession(this)
    }
}
