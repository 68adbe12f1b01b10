/*
 * Forwards uid, opId and nrPath unchanged to resolveAudioDownloadUrl and returns its result.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.resolveDownloadUrl(uid: Int, opId: String, nrPath: String?): String? {
    return this.resolveAudioDownloadUrl(uid, opId, nrPath)
}
