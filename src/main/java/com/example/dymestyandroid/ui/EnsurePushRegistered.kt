/*
 * Registers the push token through PushTokenRegistration, using the activity's application
 * context.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.ComponentActivity
import com.example.dymestyandroid.PushTokenRegistration

/** 确保推送 token 已注册（context 须为 ComponentActivity） */
private suspend fun ensurePushRegistered(context: Context) {
    // The cast throws ClassCastException when the context is not a ComponentActivity.
    PushTokenRegistration.ensureRegistered((context as ComponentActivity).applicationContext)
}
