/*
 * Posts a local notification when a recording or translation summary is ready, keyed by the
 * trimmed operation id. Both public notify entry points go through notifyIfNeeded, which checks in
 * order: foreground suppression from SummaryStreamActivityTracker, a five-minute in-memory dedup,
 * then notification permission. If all pass, it builds a notification that opens MainActivity with
 * the summary payload. The dedup map is shared between the notify path and markNotified and
 * clearDedup, so other callers can mark or reset an id.
 */
package com.example.dymestyandroid.summary

import android.Manifest
import android.app.Notification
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
import com.example.dymestyandroid.navigation.SummaryReadyPayload
import com.example.dymestyandroid.navigation.putSummaryReadyExtras
import com.example.dymestyandroid.utils.isMainProcessForegroundOrVisible
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * 本地发送「总结已完成」通知，按 operationId 在内存中去重。
 * 功能说明：
 * - [SummaryStreamActivityTracker.shouldSuppressSummaryReadyNotification]：前台详情页内流式期间仍 suppress
 */
object SummaryCompletionNotifier {

    /**
     * 5 * 60 * 1000 = 300000 ms; an id notified within this span is skipped.
     */
    private const val DEDUP_WINDOW_MS = 5 * 60 * 1000L
    /**
     * Maps each trimmed operation id to the wall-clock time it was last notified. An entry is
     * overwritten on each notify and removed only by clearDedup, so the map holds at most one
     * entry per id.
     */
    private val recentNotifiedAtMs = ConcurrentHashMap<String, Long>()

    fun markNotified(operationId: String) {
        val id = operationId.trim()
        if (id.isEmpty()) return
        recentNotifiedAtMs[id] = System.currentTimeMillis()
    }

    fun clearDedup(operationId: String) {
        val id = operationId.trim()
        if (id.isEmpty()) return
        recentNotifiedAtMs.remove(id)
    }

    fun wasRecentlyNotified(operationId: String): Boolean {
        val id = operationId.trim()
        if (id.isEmpty()) return false
        val ts = recentNotifiedAtMs[id] ?: return false
        // The comparison is strictly less than the window: for an id marked at t, a check at t +
        // 299999 is true and one at t + 300000 is false.
        return System.currentTimeMillis() - ts < DEDUP_WINDOW_MS
    }

    /** 由 trim 后 operationId 的 hashCode 得到非负通知 id */
    fun summaryNotificationId(operationId: String): Int =
        (operationId.trim().hashCode() and Int.MAX_VALUE)

    fun notifyRecordingSummaryCompleteIfNeeded(context: Context, operationId: String, clientLocale: String? = null) {
        notifyIfNeeded(context, operationId, source = "recording", messageType = "RECORDING_SUMMARY_READY", clientLocale = clientLocale)
    }

    fun notifyTranslationSummaryCompleteIfNeeded(context: Context, operationId: String, clientLocale: String? = null) {
        notifyIfNeeded(context, operationId, source = "translation", messageType = "TRANSLATION_SUMMARY_READY", clientLocale = clientLocale)
    }

    private fun notifyIfNeeded(
        context: Context,
        operationId: String,
        source: String,
        messageType: String,
        clientLocale: String?
    ) {
        val app = context.applicationContext
        val id = operationId.trim()
        if (id.isEmpty()) return

        // Suppression applies only when the main process is foreground or visible and the tracker
        // reports this id as streaming while the detail page is visible.
        if (app.isMainProcessForegroundOrVisible() &&
            SummaryStreamActivityTracker.shouldSuppressSummaryReadyNotification(id)
        ) {
            Timber.tag("SummaryNotify").d("skip local notify (foreground suppress) opId=${redactOpId(id)}")
            return
        }

        if (wasRecentlyNotified(id)) {
            Timber.tag("SummaryNotify").d("skip local notify (dedup) opId=${redactOpId(id)}")
            return
        }

        // Permission and enabled-state failures return without marking the id, so a later call can
        // still notify.
        if (!canPostNotifications(app)) return

        val payload = SummaryReadyPayload(operationId = id, source = source)
        val text = resolveSummaryCompleteNotificationText(app, clientLocale)
        val title = text.title
        val body = text.body
        // The same value serves as the notification id and the PendingIntent request code. A
        // repeat for one operation therefore replaces its notification, and with
        // FLAG_UPDATE_CURRENT it also replaces the intent's extras.
        val nid = summaryNotificationId(id)

        val openIntent = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putSummaryReadyExtras(payload, messageType)
        }
        val pendingIntent = PendingIntent.getActivity(
            app,
            nid,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(app, ReminderPushNotificationChannels.MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.rennorio_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(nid, notification)
            // The id is marked only after notify succeeds, so a SecurityException leaves it
            // eligible for a retry.
            markNotified(id)
            Timber.tag("SummaryNotify").i("%s", "local summary complete notification opId=${redactOpId(id)} source=$source")
        } catch (e: SecurityException) {
            Timber.tag("SummaryNotify").w("local notify failed: ${e.message}")
        }
    }

    private fun canPostNotifications(context: Context): Boolean {
        // The runtime POST_NOTIFICATIONS check applies only from API 33. Earlier versions are
        // gated only by areNotificationsEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.tag("SummaryNotify").w("skip local notify: POST_NOTIFICATIONS not granted")
            return false
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) {
            Timber.tag("SummaryNotify").w("skip local notify: notifications disabled")
            return false
        }
        return true
    }

    private fun redactOpId(operationId: String): String {
        if (operationId.length <= 16) return operationId
        // A 20-character id is logged as its first 8 and last 8 characters joined by an ellipsis;
        // ids of 16 or fewer characters are logged whole.
        return "${operationId.take(8)}…${operationId.takeLast(8)}"
    }
}
