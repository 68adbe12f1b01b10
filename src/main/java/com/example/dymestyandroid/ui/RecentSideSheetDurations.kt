/*
 * Resolves durations for recent recordings that lack a positive stored or cached value, one item
 * at a time, and stores the results in a shared cache.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun resolveMissingDurations(
    recentItems: List<RecordingEntity>,
    durationCache: MutableMap<Long, Long>,
    context: Context,
) {
    recentItems.forEach { item ->
        val id = item.id
        val cached = durationCache[id]
        if (cached != null && cached > 0L) return@forEach
        if ((item.durationMs ?: 0L) > 0L) return@forEach
        val isPlaceholder = item.filePath.isBlank()
        // If the lookup throws or returns zero or less, the cache is left unchanged.
        val resolved = runCatching {
            resolveRecordingListDurationMsLocal(context, item, isPlaceholder)
        }.getOrNull()?.takeIf { it > 0L }
        if (resolved != null) {
            // The cache is written only on the main dispatcher, not on the caller's context.
            withContext(Dispatchers.Main) {
                durationCache[id] = resolved
            }
        }
        // Pause briefly between lookups of unresolved items
        delay(50L)
    }
}
