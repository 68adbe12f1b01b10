/*
 * Bundles a context and a recording entity into a suspend function that returns the recording's
 * effective local path from resolveEffectiveLocalPath; the scope argument is ignored.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlinx.coroutines.CoroutineScope

/** 录音行：解析有效的本地路径。 */
@Suppress("unused")
private class RecordingRowPathLoader(
    private val ctx: Context,
    private val entity: RecordingEntity,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? =
        resolveEffectiveLocalPath(ctx, entity)
}
