/*
 * Fills a shared duration cache for recordings whose stored duration is null, zero or negative,
 * resolving them one at a time in list order.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads missing durations one by one and stores them in the cache on the main thread. */
suspend fun loadDurations(
    recentItems: List<RecordingEntity>,
    durationCache: MutableMap<Long, Long>,
    context: Context
) {
    recentItems.forEach { item ->
        val cached = durationCache[item.id]
        if (cached != null && cached > 0L) return@forEach
        val needsLoad = (item.durationMs ?: 0L) <= 0L
        if (!needsLoad) return@forEach
        // Any exception while resolving is swallowed, so that item just stays uncached; a blank
        // filePath is treated as cloud.
        val duration = runCatching {
            resolveRecordingListDurationMsLocal(
                context,
                item,
                isCloud = item.filePath.isBlank()
            )
        }.getOrNull()
        if (duration != null && duration > 0L) {
            withContext(Dispatchers.Main) { durationCache[item.id] = duration }
        }
        // Pauses 50 ms only after items that went through resolving, since skipped items return
        // early.
        delay(50)
    }
}
