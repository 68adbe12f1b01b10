/*
 * Forwards a stop request from the notification to the single registered callback, running it on
 * the main thread. With no callback registered, the request is dropped.
 */
package com.example.dymestyandroid.service

import android.os.Handler
import android.os.Looper

/**
 * 通知区停止 Action → 在主线程调用已注册的停止回调。
 */
object TranslationNotificationStopBridge {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var onStopRequested: (() -> Unit)? = null

    fun setOnStopRequested(callback: (() -> Unit)?) {
        onStopRequested = callback
    }

    fun dispatchStopFromNotification() {
        val cb = onStopRequested ?: return
        // Already on the main thread, the callback runs immediately instead of being posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb()
        } else {
            mainHandler.post { cb() }
        }
    }
}
