/*
 * Shows the ongoing "recording" notification with a status line and an hh:mm:ss timer, and keeps
 * the floating session timer in step with it. ensureChannel creates the channel once.
 * showRecordingInProgress is called again for each update and rebuilds both custom layouts. It
 * posts under one fixed id, so each post replaces the previous one, then passes the same seconds
 * to FloatingSessionTimerOverlay. dismiss removes both the notification and the floating timer.
 */
package com.example.dymestyandroid.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import java.util.Locale

/**
 * 录音中常驻通知：自定义 [RemoteViews] 显示录音状态与计时，并同步更新悬浮计时窗。
 */
object RecordingProgressNotifier {

    const val CHANNEL_ID = "recording_progress"

    /**
     * One fixed id, so every update replaces the shown notification instead of adding another one.
     */
    const val NOTIFICATION_ID = 91002

    /**
     * Request code for the default tap intent; with FLAG_UPDATE_CURRENT, every build refreshes
     * that same PendingIntent.
     */
    private const val PI_ACTIVITY_REQUEST = 91002

    fun ensureChannel(context: Context) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel exists, so later changes to its name, description or
        // importance here are never applied on devices where it was already created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.recording_progress_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = context.getString(R.string.recording_progress_channel_description)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)
    }

    /**
     * [elapsedSeconds] 为已录制秒数，用于通知计时与悬浮计时显示。
     */
    fun showRecordingInProgress(
        context: Context,
        statusLine: String,
        elapsedSeconds: Int,
        contentIntent: PendingIntent? = null
    ) {
        ensureChannel(context)
        val tapIntent = contentIntent ?: defaultContentIntent(context)

        // Computed once and used in both layouts and as the content text.
        val clock = formatElapsed(elapsedSeconds)

        // The collapsed layout also serves as the heads-up view, and the expanded one is shown
        // when the user opens the notification.
        val collapsed =
            RemoteViews(
                context.packageName,
                R.layout.notification_recording_progress_collapsed
            )
        collapsed.setTextViewText(
            R.id.notification_recording_status,
            statusLine
        )
        collapsed.setTextViewText(R.id.notification_recording_timer, clock)

        val expanded =
            RemoteViews(
                context.packageName,
                R.layout.notification_recording_progress
            )
        expanded.setTextViewText(
            R.id.notification_recording_status,
            statusLine
        )
        expanded.setTextViewText(R.id.notification_recording_timer, clock)

        // Only the first post can alert, because repeated timer updates use setOnlyAlertOnce. The
        // notification is ongoing, and setProgress(0, 0, false) shows no progress bar.
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_small)
                .setContentTitle(statusLine)
                .setContentText(clock)
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded)
                .setCustomHeadsUpContentView(collapsed)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(tapIntent)
                .setProgress(0, 0, false)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, builder.build())
        // The floating timer is updated after every notification post, so both show the same
        // elapsed seconds.
        FloatingSessionTimerOverlay.updateRecording(context, elapsedSeconds)
    }

    fun dismiss(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
        FloatingSessionTimerOverlay.hideRecording(context)
    }

    private fun defaultContentIntent(context: Context): PendingIntent {
        val intent =
            Intent(context, MainActivity::class.java).apply {
                // The flags open MainActivity on the bridgeRecording route and reuse any existing
                // instance, clearing activities above it.
                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("TARGET_ROUTE", "bridgeRecording")
            }
        return PendingIntent.getActivity(
            context,
            PI_ACTIVITY_REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * 3725 gives 01:02:05. Negative input gives 00:00:00. Hours do not wrap: 360000 gives
     * 100:00:00.
     */
    private fun formatElapsed(totalSeconds: Int): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, sec)
    }
}
