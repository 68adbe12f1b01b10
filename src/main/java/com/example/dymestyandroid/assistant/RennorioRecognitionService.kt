/*
 * Stub system recognition service. Starting reports ready-for-speech; stopping reports end of
 * speech and then an empty results bundle; cancel only logs. Callers never get recognized text
 * from it.
 */
package com.example.dymestyandroid.assistant

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService
import timber.log.Timber

/**
 * 系统语音识别服务。
 * 实际语音识别由 AssistFallback 处理，这里只回报就绪与空结果。
 */
class RennorioRecognitionService : RecognitionService() {

    override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        Timber.tag("RennorioVoice").d("RecognitionService 开始监听（实际识别由 AssistFallback 处理）")
        listener.readyForSpeech(Bundle.EMPTY)
    }

    override fun onCancel(listener: Callback) {
        Timber.tag("RennorioVoice").d("RecognitionService 取消识别")
    }

    override fun onStopListening(listener: Callback) {
        Timber.tag("RennorioVoice").d("RecognitionService 停止监听")
        listener.endOfSpeech()
        listener.results(Bundle.EMPTY)
    }
}
