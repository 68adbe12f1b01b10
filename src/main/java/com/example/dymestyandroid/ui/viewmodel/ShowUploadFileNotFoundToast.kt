/*
 * Emits a one-time toast effect saying the upload file was not found.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R

internal suspend fun RecordDetailViewModel.showUploadFileNotFoundToast() {
    _effects.emit(
        RecordDetailEffect.ShowToast(R.string.upload_file_not_found),
    )
}
