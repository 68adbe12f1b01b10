/*
 * Returns the path that resolveEffectiveLocalPath finds for the recording, using the view model's
 * app context; the result may be null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.resolveEffectiveLocalPath

internal suspend fun RecordDetailViewModel.resolveRecordingPath(rec: RecordingEntity): String? {
    return resolveEffectiveLocalPath(appContext, rec)
}
