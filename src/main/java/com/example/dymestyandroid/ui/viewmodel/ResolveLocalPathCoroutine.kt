/*
 * Returns the recording's effective local file path by passing the view model's application
 * context and the entity to resolveEffectiveLocalPath.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.resolveEffectiveLocalPath
import kotlinx.coroutines.CoroutineScope

internal class ResolveLocalPathCoroutine(
    private val model: RecordDetailViewModel,
    private val rec: RecordingEntity
) {

    suspend operator fun invoke(scope: CoroutineScope): String? {
        return resolveEffectiveLocalPath(model.appContext, rec)
    }
}
