/*
 * Forwards a tap on the notification's end button to TranslationNotificationStopBridge, ignoring
 * the incoming intent's contents.
 */
package com.example.dymestyandroid.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 翻译通知栏「结束」按钮：转交 [TranslationNotificationStopBridge] 停止翻译。 */
class TranslationStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        TranslationNotificationStopBridge.dispatchStopFromNotification()
    }
}
