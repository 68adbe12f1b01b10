/*
 * Bundles a context and a recording entity into a suspend function that resolves the duration
 * shown in the recording list, always passing isCloud as false; the scope argument is ignored.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlinx.coroutines.CoroutineScope

/** 录音行：解析列表展示用的时长。 */
@Suppress("unused")
private class RecordingRowDurationLoader(
    private val ctx: Context,
    private val entity: RecordingEntity,
) : suspend (CoroutineScope) -> Long? {
    override suspend fun invoke(scope: CoroutineScope): Long? =
        resolveRecordingListDurationMsLocal(ctx, entity, isCloud = false)
}
