package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import timber.log.Timber

/**
 * 日程页云同步：先 flush 待推送队列，再按 [useSyncApi] 拉取，最后再 flush 一次。
 *
 * - [useSyncApi]=true：先对齐邮件提供方镜像与权威数据、补推本地未同步事件，再调用 [ScheduleCloudSync.pullUserScheduleSync]；
 *   需全量 bootstrap 时不限定时间窗。
 * - false：用 [ScheduleCloudSync.reconcileWindowMappingsWithServerList] 刷新视窗映射。
 * - 删除后抑制 upsert 推送期间跳过所有 flush / 补推。
 *
 * @return 推送被拒的用户可见说明（[ScheduleUserCloudPrefs.takeAllPushRejectedMessages]）
 */
suspend fun scheduleScreenCloudSyncWork(
    context: Context,
    useSyncApi: Boolean,
    windowStartMs: Long,
    windowEndMs: Long,
): List<String> {
    val prefs = schedulePrefs(context)
    // Evaluated once at entry, before any flush or reconcile runs, so the pull branch uses the
    // bootstrap state as it was when this call started.
    val syncCursorCleared = useSyncApi && ScheduleCloudSync.shouldUseFullSyncBootstrap(prefs)
    // Suppression is checked here and again before the final flush, so each of the two push phases
    // follows the state current at its own check.
    if (shouldSuppressUpsertPush()) {
        Timber.tag("ScheduleCloudSync").d("onScheduleScreenCloudSync: skip upsert push (post-delete suppress)")
    } else {
        // Every step is wrapped in runCatching, so a failing step is logged and the sequence still
        // moves on to the next one.
        runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
            .onFailure { logIfNotCancelled("flush pending ops before pull failed", it) }
        if (useSyncApi) {
            runCatching { ScheduleCloudSync.reconcileLateMailProviderMirrorsForBoundAccounts(context, prefs) }
                .onFailure { logIfNotCancelled("late provider mirror reconcile failed", it) }
            runCatching {
                ScheduleCloudSync.reconcileMailProviderAuthorityBeforeCloudSync(
                    context,
                    prefs,
                    windowStartMs,
                    windowEndMs,
                )
            }
                .onFailure { logIfNotCancelled("provider authority reconcile failed", it) }
            // Sends ops the two reconcile steps may have queued, before unsynced local events are
            // pushed.
            runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
                .onFailure { logIfNotCancelled("flush provider DELETE ops failed", it) }
            runCatching {
                ScheduleCloudSync.pushUnsyncedLocalCalendarEventsBeforeSync(
                    context,
                    prefs,
                    windowStartMs,
                    windowEndMs,
                )
            }.onFailure {
                logIfNotCancelled("push before initial sync failed", it)
            }
            // Sends what the unsynced-event push queued, so the pull below runs after those ops
            // are sent.
            runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
                .onFailure { logIfNotCancelled("flush pending ops before pull failed", it) }
        }
    }
    if (!useSyncApi) {
        runCatching { ScheduleCloudSync.reconcileWindowMappingsWithServerList(context, prefs, windowStartMs, windowEndMs) }
            .onFailure { logIfNotCancelled("list window refresh failed", it) }
    } else {
        // When the cursor was cleared, both bounds are null. Otherwise a window of 1000..5000
        // gives since 1000 and until 5000.
        val syncSince =
            when {
                syncCursorCleared -> null
                else -> windowStartMs
            }
        val syncUntil =
            when {
                syncCursorCleared -> null
                else -> windowEndMs
            }
        runCatching {
            ScheduleCloudSync.pullUserScheduleSync(
                context,
                syncSince,
                syncUntil,
            )
        }
            .onFailure { logIfNotCancelled("sync window failed", it) }
    }
    // A last flush sends ops queued during the pull or reconcile, unless suppression is active
    // now.
    if (!shouldSuppressUpsertPush()) {
        runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
            .onFailure { logIfNotCancelled("flush pending ops after pull failed", it) }
    }
    // All failures above are caught, so this point is always reached and returns rejections from
    // every push in this run.
    return prefs.takeAllPushRejectedMessages()
}
