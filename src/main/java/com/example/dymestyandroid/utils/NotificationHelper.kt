/*
 * Posts a high-priority local alert telling the user the phone was left behind, creating its
 * notification channel on demand. Sending always runs channel creation before building, so a
 * caller needs no setup call first. Both methods get the NotificationManager from the context they
 * are given.
 */
package com.example.dymestyandroid.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * 防丢提醒通知（主进程 BleManager 使用）：与桥接进程 BleMonitor 共用同一渠道与通知 id，
 * 新提醒会替换旧提醒。
 */
object NotificationHelper {
    /**
     * The builder below must use the same id as the channel created here, or Android 8 and later
     * shows nothing.
     */
    private const val CHANNEL_ID = "rssi_alert_channel"
    private const val CHANNEL_NAME = "RSSI Alerts"
    /** Fixed id, so each new loss notification replaces the previous one instead of stacking. */
    private const val NOTIFICATION_ID_LOSS = 726833

    /** Creates the high-importance channel once; later calls find it and do nothing. */
    fun createNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    fun sendLossAlertNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called on every send, so the alert still appears even if no one created the channel
        // beforehand.
        createNotificationChannel(context)
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Rennorio AI Glasses Behind")
            .setContentText("You Left Your Phone Behind")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setGroup("rennorio_loss_alert_standalone")
            .setGroupSummary(false)
            .build()
        manager.notify(NOTIFICATION_ID_LOSS, notification)
    }
}
