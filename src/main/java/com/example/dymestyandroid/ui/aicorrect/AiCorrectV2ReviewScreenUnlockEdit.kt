/*
 * On disposal, calls setAiCorrectLocksEdit(false) on the parent view model; when that view model
 * is null, dispose does nothing.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

internal class AiCorrectV2ReviewScreenUnlockEdit(
    private val parentViewModel: RecordDetailViewModel?,
) : DisposableEffectResult {
    override fun dispose() {
        parentViewModel?.setAiCorrectLocksEdit(false)
    }
}
