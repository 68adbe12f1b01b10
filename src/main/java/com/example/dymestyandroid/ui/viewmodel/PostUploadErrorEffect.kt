/*
 * Turns an upload failure into an effect: code 10009 navigates to membership, user cancellation
 * emits nothing, anything else shows a toast.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.UploadException
import com.example.dymestyandroid.ui.toUserMessage

internal suspend fun RecordDetailViewModel.emitUploadErrorEffect(exception: UploadException) {
    if (exception.code == 10009) {
        _effects.emit(RecordDetailEffect.NavigateToMembership())
    } else if (exception !is UploadException.UserCancelled) {
        _effects.emit(RecordDetailEffect.ShowToastText(exception.toUserMessage(appContext)))
    }
}
