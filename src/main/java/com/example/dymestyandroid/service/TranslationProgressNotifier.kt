/*
 * Builds and posts the ongoing translation notification, which shows a source → target language
 * line, an elapsed HH:MM:SS timer and an end button, plus a generic progress notification on the
 * same channel and notification id. The timer does not tick on its own: each build computes
 * elapsed time from SystemClock.elapsedRealtime, so callers must call showTranslationInProgress
 * again to refresh it. A volatile flag shared across calls records whether a session is considered
 * active in the foreground. showTranslationInProgress sets it, dismiss clears it, and both keep
 * FloatingSessionTimerOverlay in step. The channel is created lazily before building, so no
 * separate setup call is needed.
 */
package com.example.dymestyandroid.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R

import java.util.Locale

/**
 * 翻译进行中通知：语言行、会话计时与「结束」按钮，以及通用进度通知。
 */
object TranslationProgressNotifier {

    /**
     * Default channel for both notification kinds; ensureChannel only ever creates this one.
     */
    const val CHANNEL_ID = "translation_progress"
    /**
     * Shared by the translation and generic progress notifications, so posting either replaces the
     * other in place.
     */
    const val NOTIFICATION_ID = 91_001

    /**
     * Request code of the default content PendingIntent; with FLAG_UPDATE_CURRENT, repeated calls
     * reuse one PendingIntent and refresh its extras.
     */
    private const val PI_REQUEST_CODE = 91_001

    /** 通知操作区「结束」点击，与 [PI_REQUEST_CODE] 区分避免 PendingIntent 碰撞。 */
    private const val PI_STOP_REQUEST = 91_003

    /**
     * Volatile so reads on other threads see the latest write; writers take no lock, so the last
     * write wins.
     */
    @Volatile
    private var translationSessionForegroundActive: Boolean = false

    fun isTranslationSessionForegroundActive(): Boolean = translationSessionForegroundActive

    /**
     * Idempotent: once the channel exists it returns early, so later changes to the name or
     * description strings are never applied to it.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.translation_progress_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.translation_progress_channel_description)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Reports only the app-wide switch, not whether this particular channel has been blocked.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.areNotificationsEnabled()
    }

    fun markSessionActive() {
        translationSessionForegroundActive = true
    }

    fun markSessionInactive() {
        translationSessionForegroundActive = false
    }

    /**
     * 构建翻译进行中通知：一行「语言」+ 一行 HH:MM:SS，尾部「结束」按钮为 RemoteViews（与 [NotificationCompat.DecoratedCustomViewStyle] 同用）。
     *
     * 计时起点来自 [sessionStartElapsedRealtimeMs]（[android.os.SystemClock.elapsedRealtime]）。
     */
    fun buildTranslationInProgressNotification(
        context: Context,
        sourceLangDisplay: String,
        targetLangDisplay: String,
        sessionStartElapsedRealtimeMs: Long,
        contentIntent: PendingIntent? = null,
        channelId: String = CHANNEL_ID,
    ): Notification {
        // Only the default channel is created here; a custom channelId must already have been
        // registered by the caller, or the notification is not shown.
        if (channelId == CHANNEL_ID) {
            ensureChannel(context)
        }
        val intent = contentIntent ?: defaultContentIntent(context)
        val langLine = "$sourceLangDisplay → $targetLangDisplay"
        // Clamps a start time in the future to now so elapsed time can't go negative. For example,
        // start = now + 5000 gives 0 s, while start = 1_000 with now = 3_726_500 gives 3725 s,
        // shown as 01:02:05.
        val elapsedStartMs = sessionStartElapsedRealtimeMs.coerceAtMost(SystemClock.elapsedRealtime())
        // 用非负秒整数格式化
        val elapsedSec = ((SystemClock.elapsedRealtime() - elapsedStartMs) / 1000).toInt().coerceAtLeast(0)
        val elapsed = formatElapsed(elapsedSec)
        // The custom layout is used only as the expanded view; the collapsed view falls back to
        // the title and text set below. The end button is wired to a broadcast rather than an
        // activity.
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_translation_progress).apply {
            setTextViewText(R.id.notification_lang_line, langLine)
            setTextViewText(R.id.notification_timer, elapsed)
            setTextViewText(
                R.id.notification_btn_end,
                context.getString(R.string.translation_notification_end),
            )
            setOnClickPendingIntent(R.id.notification_btn_end, stopTranslationPendingIntent(context))
        }
        // setOnlyAlertOnce keeps the periodic timer re-posts under the same id silent.
        // setShowWhen(false) hides the system timestamp, since the timer line already shows
        // elapsed time.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_logo_small)
            .setContentTitle(langLine)
            .setContentText(elapsed)
            .setCustomBigContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(intent)
            .setShowWhen(false)
        // 显式 IMMEDIATE 仅在 API 31+ 可用。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When this notification backs a foreground service, the service notification is shown
            // right away instead of being deferred by the system.
            builder.setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE,
            )
        }
        return builder.build()
    }

    fun showTranslationInProgress(
        context: Context,
        sourceLangDisplay: String,
        targetLangDisplay: String,
        sessionStartElapsedRealtimeMs: Long,
        contentIntent: PendingIntent? = null,
        notificationId: Int = NOTIFICATION_ID,
        channelId: String = CHANNEL_ID,
    ) {
        // Marked active on every refresh, not only the first post.
        translationSessionForegroundActive = true
        // Repeats the builder's elapsed computation to feed the overlay; the two clock reads are
        // separate, so near a second boundary they can differ by one.
        val elapsedStartMs = sessionStartElapsedRealtimeMs.coerceAtMost(SystemClock.elapsedRealtime())
        val elapsedSec = ((SystemClock.elapsedRealtime() - elapsedStartMs) / 1000).toInt().coerceAtLeast(0)
        val n = buildTranslationInProgressNotification(
            context,
            sourceLangDisplay,
            targetLangDisplay,
            sessionStartElapsedRealtimeMs,
            contentIntent,
            channelId,
        )
        // Same id each call, so the existing notification is updated rather than stacked.
        context.getSystemService(Context.NOTIFICATION_SERVICE)
            .let { it as NotificationManager }
            .notify(notificationId, n)
        FloatingSessionTimerOverlay.updateTranslation(context, elapsedSec)
    }

    /**
     * Hours are not wrapped at 24: 90061 s gives 25:01:01. Locale.US keeps the digits ASCII
     * whatever the device locale.
     */
    private fun formatElapsed(totalSeconds: Int): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, sec)
    }

    /**
     * Defaults give an ongoing notification with an indeterminate bar. It posts under
     * NOTIFICATION_ID, so it replaces a translation-in-progress notification, but it leaves the
     * session flag unchanged.
     */
    fun showOrUpdate(
        context: Context,
        title: String = context.getString(R.string.translation_progress_default_title),
        text: String = context.getString(R.string.translation_progress_default_text),
        max: Int = 0,
        progress: Int = 0,
        indeterminate: Boolean = true,
        ongoing: Boolean = true,
        contentIntent: PendingIntent? = null,
    ) {
        ensureChannel(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(
            NOTIFICATION_ID,
            buildNotification(
                context = context,
                title = title,
                text = text,
                max = max,
                progress = progress,
                indeterminate = indeterminate,
                ongoing = ongoing,
                contentIntent = contentIntent ?: defaultContentIntent(context),
            )
        )
    }

    /**
     * 仅构建通知（不通过 [NotificationManager.notify] 注册），构建前确保渠道存在。
     */
    fun buildNotification(
        context: Context,
        title: String,
        text: String,
        max: Int,
        progress: Int,
        indeterminate: Boolean,
        ongoing: Boolean,
        contentIntent: PendingIntent,
    ): Notification {
        ensureChannel(context)
        return buildNotificationInternal(
            context = context,
            title = title,
            text = text,
            max = max,
            progress = progress,
            indeterminate = indeterminate,
            ongoing = ongoing,
            contentIntent = contentIntent,
        )
    }

    /**
     * Pass the same id used when showing; it also clears the session flag and hides the overlay,
     * even if no notification was posted.
     */
    fun dismiss(context: Context, notificationId: Int = NOTIFICATION_ID) {
        translationSessionForegroundActive = false
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(notificationId)
        FloatingSessionTimerOverlay.hideTranslation(context)
    }

    /**
     * NEW_TASK allows launching from outside an activity. CLEAR_TOP with SINGLE_TOP reuses an
     * existing MainActivity instead of stacking a new one, and the intent carries TARGET_ROUTE set
     * to translation.
     */
    private fun defaultContentIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("TARGET_ROUTE", "translation")
        }
        return PendingIntent.getActivity(
            context,
            PI_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Explicit intent to TranslationStopReceiver; FLAG_IMMUTABLE means the system cannot fill in
     * extras when it fires.
     */
    private fun stopTranslationPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            PI_STOP_REQUEST,
            Intent(context, TranslationStopReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun buildNotificationInternal(
        context: Context,
        title: String,
        text: String,
        max: Int,
        progress: Int,
        indeterminate: Boolean,
        ongoing: Boolean,
        contentIntent: PendingIntent,
    ): Notification {
        // Always uses CHANNEL_ID, unlike the translation builder, which accepts a channelId.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_small)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(contentIntent)

        // A determinate bar needs max > 0 and indeterminate false, with progress clamped (max 100,
        // progress 150 shows 100). Otherwise, indeterminate true shows a spinner-style bar, and
        // max 0 with indeterminate false shows no bar at all.
        if (max > 0 && !indeterminate) {
            builder.setProgress(max, progress.coerceIn(0, max), false)
        } else {
            builder.setProgress(0, 0, indeterminate)
        }

        // Text over 80 characters gets BigTextStyle so it can expand instead of being cut to one
        // line.
        if (text.length > 80) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }

        return builder.build()
    }
}
