/*
 * Adapts the view model as a Float callback, forwarding each upload progress value to
 * applyUploadProgress.
 */
package com.example.dymestyandroid.ui.viewmodel

internal class RecordDetailViewModelMethodCallableReference(private val receiver: RecordDetailViewModel) :
    (Float) -> Unit {

    override fun invoke(progress: Float) {
        receiver.applyUploadProgress(progress)
    }
}
