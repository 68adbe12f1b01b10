/*
 * Starts recording from outside the recording screen, either with an in-process broadcast or by
 * opening the activity loaded by name.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

object RecordingKick {
    const val ACTION_START_FROM_NOTIFICATION =
        "com.example.dymestyandroid.START_RECORD_FROM_NOTIFICATION"

    fun sendLocalStart(context: Context) {
        // Only receivers registered with LocalBroadcastManager for the action START_RECORD in this
        // process receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("START_RECORD"))
    }

    @Throws(ClassNotFoundException::class)
    fun launchRecordingScreen(context: Context) {
        // A missing class throws ClassNotFoundException at run time.
        val activityClass = Class.forName("com.example.dymestyandroid.MainActivity")
        val openRecordingIntent = Intent(context, activityClass).apply {
            // A non-Activity context, such as a service's, needs NEW_TASK to start an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(openRecordingIntent)
    }
}
