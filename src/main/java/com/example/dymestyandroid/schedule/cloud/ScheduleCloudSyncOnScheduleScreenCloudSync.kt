package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import timber.log.Timber

/**
 * Cloud sync for the schedule screen. It flushes pending ops, reconciles provider mirrors and pushes
 * local events (sync API only), refreshes the window from the server, and then flushes again.
 * Returns the collected push-rejected messages.
 */
suspend fun ScheduleCloudSync.onScheduleScreenCloudSync(
    context: Context,
    useSyncApi: Boolean,
    windowStartMs: Long,
    windowEndMs: Long,
): List<String> {
    val prefs = schedulePrefs(context)
    // Computed once before any flush or pull. When true, the pull below gets null bounds instead
    // of the window. It can only be true with the sync API.
    val fullBootstrap = useSyncApi && shouldUseFullSyncBootstrap(prefs)
    if (shouldSuppressUpsertPush()) {
        Timber.tag("ScheduleCloudSync").d("onScheduleScreenCloudSync: skip upsert push (post-delete suppress)")
    } else {
        // Each step catches and logs its own failure, so a failing step never stops the later
        // ones.
        runCatching { flushPendingOps(context, prefs) }
            .onFailure { e -> logIfNotCancelled("flush pending ops before pull failed", e) }
        if (useSyncApi) {
            runCatching {
                reconcileLateMailProviderMirrorsForBoundAccounts(context, prefs)
            }.onFailure { e -> logIfNotCancelled("late provider mirror reconcile failed", e) }
            runCatching { reconcileMailProviderAuthorityBeforeCloudSync(context, prefs, windowStartMs, windowEndMs) }
                .onFailure { e -> logIfNotCancelled("provider authority reconcile failed", e) }
            // Sends the provider DELETE ops before unsynced local events are pushed.
            runCatching { flushPendingOps(context, prefs) }
                .onFailure { e -> logIfNotCancelled("flush provider DELETE ops failed", e) }
            runCatching { pushUnsyncedLocalCalendarEventsBeforeSync(context, prefs, windowStartMs, windowEndMs) }
                .onFailure { e -> logIfNotCancelled("push before initial sync failed", e) }
            runCatching { flushPendingOps(context, prefs) }
                .onFailure { e -> logIfNotCancelled("flush pending ops before pull failed", e) }
        }
    }
    if (!useSyncApi) {
        runCatching {
            reconcileWindowMappingsWithServerList(context, prefs, windowStartMs, windowEndMs)
        }.onFailure { e -> logIfNotCancelled("list window refresh failed", e) }
    } else {
        runCatching {
            pullUserScheduleSync(
                context,
                if (fullBootstrap) null else windowStartMs,
                if (fullBootstrap) null else windowEndMs,
            )
        }.onFailure { e -> logIfNotCancelled("sync window failed", e) }
    }
    // Suppression is checked again after the pull. While it holds, the trailing flush is skipped,
    // but push-rejected messages are still returned.
    if (shouldSuppressUpsertPush()) {
        return prefs.takeAllPushRejectedMessages()
    }
    runCatching { flushPendingOps(context, prefs) }
        .onFailure { e -> logIfNotCancelled("flush pending ops after pull failed", e) }
    return prefs.takeAllPushRejectedMessages()
}
