/*
 * Queues a cloud upsert for an event just created in the app, and pushes pending operations at
 * once when a token is present. All work runs on the IO dispatcher inside runCatching, so a
 * failure comes back as a failed Result and is logged unless it is a cancellation.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

import com.example.dymestyandroid.api.TokenManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在用户刚在应用内创建新日程后调用：
 * 生成云端 upsert → [ScheduleCloudSync.enqueuePendingOp] → 若已登录则 [ScheduleCloudSync.flushPendingOps]。
 * 未生成 upsert 时直接返回，不做 flush。
 */
suspend fun ScheduleCloudSync.trackAppCreatedEvent(context: Context, eventId: Long): Result<Unit> =
    withContext(Dispatchers.IO) {
        val prefs = schedulePrefs(context)
        runCatching {
            val result = ScheduleCloudSync.buildUpsertForAndroidEvent(
                context,
                eventId,
                prefs,
                true,
            )
            if (result != null) {
                val (_, op) = result
                // Only an op whose sourceId yields an app logical id gets a local marker URI, and
                // this happens before the op is queued.
                ScheduleAndroidSource.appLogicalIdFromSourceId(op.sourceId)?.let { logical ->
                    ScheduleAndroidSource.ensureAppLocalMarkerUriIfEmpty(context, eventId, logical)
                }
                ScheduleCloudSync.enqueuePendingOp(context, prefs, op, eventId)
                if (TokenManager.hasToken()) {
                    ScheduleCloudSync.flushPendingOps(context, prefs)
                }
            }
        }.onFailure {
            logIfNotCancelled("enqueue/flush create failed eventId=$eventId", it)
        }
    }
