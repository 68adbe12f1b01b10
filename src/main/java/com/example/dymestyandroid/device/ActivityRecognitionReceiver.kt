/*
 * Receives activity recognition broadcasts and forwards their probable activities to
 * UserActivityMonitor; intents that carry no recognition result are logged and dropped.
 */
package com.example.dymestyandroid.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import timber.log.Timber

class ActivityRecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Timber.tag("UserActivityMonitor")
                .w("Receiver: no ActivityRecognitionResult")
            return
        }
        // extractResult can still yield null, which is ignored without logging.
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        UserActivityMonitor.onActivitiesDetected(result.probableActivities)
    }
}
