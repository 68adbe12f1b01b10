/*
 * Posts a one-off error notification when a translation session ends with a failure kind while the
 * main process is neither in the foreground nor visible. Each check that blocks posting
 * (foreground, missing permission, notifications switched off) returns early with a log line.
 * Title and message come from the kind's string resources, and tapping opens MainActivity. A
 * single fixed id means a newer failure replaces an earlier one, and cancel removes whichever is
 * showing.
 */
package com.example.dymestyandroid.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ReminderPushNotificationChannels
import com.example.dymestyandroid.network.audio.session.TranslationSessionFailureKind
import com.example.dymestyandroid.utils.isMainProcessForegroundOrVisible

import timber.log.Timber

/**
 * 翻译会话以终态结束时，若主进程不在前台/可见，补发系统通知。
 */
object TranslationSessionTerminalNotifier {

    private const val TAG = "TranslationTerminalNotify"

    /**
     * Also used as the PendingIntent request code, so the tap intent is reused and updated in
     * place.
     */
    private const val NOTIFICATION_ID = 0x5453_4641

    fun notifyIfBackground(context: Context, kind: TranslationSessionFailureKind) {
        val appContext = context.applicationContext
        // Foreground check comes first, so no notification is posted while the app is in the
        // foreground or visible.
        if (appContext.isMainProcessForegroundOrVisible()) {
            Timber.tag(TAG).d("skip terminal notify (foreground) tipKind=${kind.analyticsValue}")
            return
        }
        if (!canPostNotifications(appContext)) return

        val title = appContext.getString(kind.titleRes)
        val message = appContext.getString(kind.messageRes)

        val openIntent = Intent(appContext, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pending = PendingIntent.getActivity(
            appContext,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Posts to the message channel, which this object never creates; that channel must already
        // exist for the notification to appear.
        val notification = NotificationCompat.Builder(appContext, ReminderPushNotificationChannels.MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.rennorio_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // A SecurityException is only logged, so losing permission between the check and notify
        // never crashes the caller.
        try {
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, notification)
            Timber.tag(TAG).i("terminal failure notification tipKind=${kind.analyticsValue}")
        } catch (e: SecurityException) {
            Timber.tag(TAG).w("terminal notify failed: ${e.message}")
        }
    }

    fun cancel(context: Context) {
        val nm = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    private fun canPostNotifications(context: Context): Boolean {
        // The runtime permission exists only on API 33 and above; below that, only the app-wide
        // switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).w("skip terminal notify: POST_NOTIFICATIONS not granted")
                return false
            }
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!nm.areNotificationsEnabled()) {
            Timber.tag(TAG).w("skip terminal notify: notifications disabled")
            return false
        }
        return true
    }
}
