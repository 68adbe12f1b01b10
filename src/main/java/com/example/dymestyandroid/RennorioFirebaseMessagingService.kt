/*
 * Receives Firebase Cloud Messaging pushes and turns each into a local notification. A message
 * enters through handleIntent or onMessageReceived and is logged. resolveDisplay then picks a
 * title and body from the notification block or the data map, and a null result drops the push.
 * showPushNotification applies summary-ready dedup and suppression and the permission checks, then
 * picks a channel and notification id, posts, and for reminder pushes plays a sound unless a
 * realtime audio session is active. New tokens are registered on a background IO scope.
 */
package com.example.dymestyandroid

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.audio.AppAudioCoordinator
import com.example.dymestyandroid.audio.ScheduleReminderSoundPlayer
import com.example.dymestyandroid.logging.IdTrace
import com.example.dymestyandroid.navigation.parseSummaryReadyFromFcmData
import com.example.dymestyandroid.navigation.putSummaryReadyExtras
import com.example.dymestyandroid.navigation.resolveBodyFromFcmData
import com.example.dymestyandroid.navigation.resolveSummaryReadyTypeFromFcmData
import com.example.dymestyandroid.navigation.resolveTitleFromFcmData
import com.example.dymestyandroid.summary.resolveSummaryCompleteNotificationText
import com.example.dymestyandroid.summary.SummaryCompletionNotifier
import com.example.dymestyandroid.summary.SummaryStreamActivityTracker
import com.example.dymestyandroid.utils.isMainProcessForegroundOrVisible
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Shows Android notifications for FCM.
 *
 * Supports **notification**, **data-only**, and mixed payloads. Pushes that carry a
 * `notification` block are also intercepted in [handleIntent] and routed to [onMessageReceived].
 */
class RennorioFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Background scope for token registration; the SupervisorJob keeps one failed registration
     * from cancelling later ones.
     */
    private val registerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun handleIntent(intent: Intent?) {
        // Raw receive intents whose payload has a notification block go straight to
        // onMessageReceived and skip the super call, so the app's own title, dedup, channel and
        // sound logic handles notification messages too.
        if (intent?.action == "com.google.android.c2dm.intent.RECEIVE") {
            val extras = intent.extras
            if (extras != null) {
                val remoteMessage = RemoteMessage(extras)
                if (remoteMessage.notification != null) {
                    onMessageReceived(remoteMessage)
                    return
                }
            }
        }
        super.handleIntent(intent)
    }

    private data class DisplayPayload(val title: String, val body: CharSequence)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        /**
         * Registration runs off the main thread and is given the application context rather than
         * the service.
         */
        registerScope.launch {
            PushTokenRegistration.registerIfLoggedIn(applicationContext, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        logIncomingMessage(message)
        val data = message.data
        // Logging only: the summary type and redacted operation id are recorded, and the flow
        // below is the same for every message.
        resolveSummaryReadyType(data)?.let { type ->
            val payload = parseSummaryReadyFromFcmData(data)
            Timber.tag(TAG).i("%s", "summary ready push type=$type opId=${payload?.operationId?.let(::redactOpIdForLog).orEmpty()}")
        }
        val resolved = resolveDisplay(message)
        // No displayable text means no notification; the data keys are logged to help diagnose the
        // payload.
        if (resolved == null) {
            Timber.tag(TAG).w(
                "%s",
                "resolveDisplay returned null; dataKeys=${data.keys.joinToString()} extraType=${resolveSummaryReadyType(data).orEmpty()}",
            )
            return
        }
        showPushNotification(
            title = resolved.title,
            body = resolved.body,
            message = message,
        )
    }

    /**
     * Logs every sound and channel hint the push might carry, and for reminder pushes also hands
     * the schedule id, sync id and message id to IdTrace.
     */
    private fun logIncomingMessage(message: RemoteMessage) {
        val notification = message.notification
        val data = message.data
        Timber.tag(TAG).i(
            "%s",
            "onMessageReceived messageId=${message.messageId.orEmpty()} " +
                "notification.sound=${notification?.sound.orEmpty()} " +
                "notification.channelId=${notification?.channelId.orEmpty()} " +
                "data.sound=${data["sound"].orEmpty()} " +
                "data.androidSound=${data["androidSound"].orEmpty()} " +
                "data.channel_id=${data["channel_id"].orEmpty()} " +
                "data.channelId=${data["channelId"].orEmpty()} " +
                "data.type=${data["type"].orEmpty()} " +
                "scheduleId=${data["scheduleId"].orEmpty()} " +
                "csid=${data["clientSyncId"].orEmpty().ifBlank { data["csid"].orEmpty() }} " +
                "isReminder=${isScheduleReminderPush(data)}",
        )
        if (isScheduleReminderPush(data)) {
            // clientSyncId wins unless blank, in which case the csid key is used.
            val csid = data["clientSyncId"].orEmpty().ifBlank {
                data["csid"]
            }
            IdTrace.use(
                "schedule",
                "scheduleId" to data["scheduleId"],
                "csid" to csid,
                "messageId" to message.messageId,
            )
        }
    }

    /**
     * A notification block always wins over data: a blank title falls back to the app name and a
     * missing body becomes empty text.
     */
    private fun resolveDisplay(message: RemoteMessage): DisplayPayload? {
        val notification = message.notification
        if (notification != null) {
            val title = notification.title?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
            val body = notification.body.orEmpty()
            return DisplayPayload(title, body)
        }
        val data = message.data
        if (data.isEmpty()) return null
        val summaryType = resolveSummaryReadyType(data)
        val defaultTitle = getString(R.string.app_name)
        val summaryText = resolveSummaryCompleteNotificationText(this)
        val title =
            resolveTitleFromFcmData(data) ?: defaultTitle
        val bodyFromData = resolveBodyFromFcmData(data)
        // Without a data body, only summary-ready pushes get the summary completion text; any
        // other data-only push returns null and is not shown.
        val body =
            bodyFromData ?: if (summaryType != null) summaryText.body else return null
        // The summary title replaces the title only when the data gave none or gave exactly the
        // app name, so a custom title is kept.
        val resolvedTitle =
            if (summaryType != null && title == defaultTitle) summaryText.title else title
        return DisplayPayload(resolvedTitle, body)
    }

    /**
     * Ids up to 16 characters stay whole; a 20-character id becomes its first 8, an ellipsis and
     * its last 8.
     */
    private fun redactOpIdForLog(operationId: String): String =
        if (operationId.length <= 16) operationId else "${operationId.take(8)}…${operationId.takeLast(8)}"

    private fun resolveSummaryReadyType(data: Map<String, String>): String? =
        resolveSummaryReadyTypeFromFcmData(data)

    /**
     * Applies only to summary-ready pushes while the main process is foreground or visible;
     * SummaryStreamActivityTracker then decides for that operation id.
     */
    private fun shouldSuppressSummaryReadyNotification(data: Map<String, String>): Boolean {
        val payload = parseSummaryReadyFromFcmData(data) ?: return false
        if (!this.isMainProcessForegroundOrVisible()) return false
        return SummaryStreamActivityTracker.shouldSuppressSummaryReadyNotification(
            payload.operationId,
        )
    }

    /**
     * On Android 13 and later the POST_NOTIFICATIONS runtime permission is needed; on every
     * version the user can also turn off the app's notifications, which is checked separately.
     */
    private fun canPostNotifications(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Timber.tag(TAG).w("notify skipped: POST_NOTIFICATIONS not granted")
            return false
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) {
            Timber.tag(TAG).w("notify skipped: notifications disabled for app")
            return false
        }
        return true
    }

    /**
     * Dedup and in-app suppression run before the permission check, and an operation is marked
     * notified only after notify succeeds, so a failed post does not block a later push for it.
     */
    private fun showPushNotification(title: String, body: CharSequence, message: RemoteMessage) {
        val data = message.data
        val summaryType = resolveSummaryReadyType(data)
        val summaryPayload = parseSummaryReadyFromFcmData(data)
        if (summaryPayload != null &&
            SummaryCompletionNotifier.wasRecentlyNotified(summaryPayload.operationId)
        ) {
            Timber.tag(TAG).i("%s", "skip summary ready notification (dedup) opId=${redactOpIdForLog(summaryPayload.operationId)}")
            return
        }
        if (shouldSuppressSummaryReadyNotification(data)) {
            Timber.tag(TAG).i("suppress summary ready notification opId=${data["operationId"] ?: data["operation_id"]}")
            return
        }
        if (!canPostNotifications()) {
            return
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Summary pushes with an operation id take their id from SummaryCompletionNotifier; every
        // other push derives one from the message.
        val notificationId =
            if (summaryPayload != null && summaryPayload.operationId != null) {
                SummaryCompletionNotifier.summaryNotificationId(summaryPayload.operationId)
            } else {
                // The sent time is used when there is no message id; masking with Int.MAX_VALUE
                // clears the sign bit, so a hash of -5 becomes 2147483643 and the id is never
                // negative.
                val correlationKey = message.messageId ?: message.sentTime.hashCode()
                correlationKey.hashCode() and Int.MAX_VALUE
            }
        val reminderPush = isScheduleReminderPush(data)
        // Only reminder pushes consult the audio coordinator; during a realtime session the
        // reminder goes to the silent channel and is also built silent.
        val realtimeActive =
            reminderPush && AppAudioCoordinator.isRealtimeSessionActive(applicationContext)
        val channelId =
            when {
                realtimeActive -> ReminderPushNotificationChannels.REMINDER_SILENT_CHANNEL_ID
                reminderPush -> ReminderPushNotificationChannels.REMINDER_DISPLAY_CHANNEL_ID
                else -> ReminderPushNotificationChannels.MESSAGE_CHANNEL_ID
            }
        val reminderSound = if (reminderPush) resolveReminderSoundResourceName(message) else null
        Timber.tag(TAG).i(
            "%s",
            "showPushNotification channelId=$channelId isReminder=$reminderPush silent=$realtimeActive sound=${reminderSound.orEmpty()} notificationId=$notificationId title=$title",
        )
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of
            // stacking a new one; summary extras are added only when both type and payload parsed.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (summaryType != null && summaryPayload != null) {
                putSummaryReadyExtras(summaryPayload, summaryType)
            }
        }
        // The notification id as request code gives each notification its own PendingIntent,
        // FLAG_UPDATE_CURRENT refreshes extras when an id repeats, and FLAG_IMMUTABLE declares
        // mutability as Android 12 requires.
        val pending = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.rennorio_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(
                if (reminderPush) NotificationCompat.CATEGORY_EVENT else NotificationCompat.CATEGORY_MESSAGE,
            )
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setSilent(realtimeActive)
            .build()
        // A SecurityException from notify is only logged, and then neither markNotified nor the
        // reminder sound runs.
        try {
            nm.notify(notificationId, notification)
            if (summaryPayload?.operationId != null) {
                SummaryCompletionNotifier.markNotified(summaryPayload.operationId)
            }
            // The app plays the reminder sound itself after posting, and never during a realtime
            // session.
            if (reminderPush && !realtimeActive && reminderSound != null) {
                ScheduleReminderSoundPlayer.play(applicationContext, reminderSound)
            }
        } catch (e: SecurityException) {
            Timber.tag(TAG).w("notify failed (POST_NOTIFICATIONS?): ${e.message}")
        }
    }

    /**
     * Picks the reminder sound in order: the notification block's sound, then the data
     * androidSound or sound key, then a channel id, and finally the resolver's null default.
     */
    private fun resolveReminderSoundResourceName(message: RemoteMessage): String? {
        val data = message.data
        val androidNotificationSound = message.notification?.sound
        // A present but blank androidSound hides the sound key, because the elvis operator skips
        // only null.
        val dataSound =
            data["androidSound"]
                ?: data["sound"]
        // A blank notification channel falls through to the data keys; a blank data value does
        // not, but the isNullOrBlank check below catches it.
        val channelId =
            message.notification?.channelId?.takeIf { it.isNotBlank() }
                ?: data["channel_id"]
                ?: data["channelId"]
        val effectiveSound =
            effectiveSound(androidNotificationSound) ?: effectiveSound(dataSound)
        val resolved =
            when {
                effectiveSound != null ->
                    ReminderPushNotificationChannels.resolveSoundResourceName(effectiveSound)
                !channelId.isNullOrBlank() ->
                    ReminderPushNotificationChannels.resolveSoundResourceName(channelId)
                else ->
                    ReminderPushNotificationChannels.resolveSoundResourceName(null)
            }
        Timber.tag(TAG).i(
            "%s",
            "resolveReminderSoundResourceName notificationSound=${androidNotificationSound.orEmpty()} " +
                "dataSound=${dataSound.orEmpty()} effectiveSound=${effectiveSound.orEmpty()} " +
                "resolvedSound=$resolved",
        )
        return resolved
    }

    /**
     * Trims a sound hint and treats empty text or the word default, in any letter case, as no
     * explicit sound.
     */
    private fun effectiveSound(raw: String?): String? {
        val value = raw?.trim()
        if (value.isNullOrEmpty()) return null
        if (value.equals("default", ignoreCase = true)) return null
        return value
    }

    private companion object {
        const val TAG = "FCM"
    }
}
