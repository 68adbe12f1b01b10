/*
 * Sends a single invalid-user toast through the shared effect flow of RecordDetailViewModel.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R

/** Emits the invalid-user toast effect. */
internal class InvalidUserToast(private val model: RecordDetailViewModel) {
    suspend operator fun invoke() {
        model._effects.emit(RecordDetailEffect.ShowToast(R.string.common_invalid_user))
    }
}
