/*
 * When the effect leaves composition, calls setAiCorrectLocksEdit(false) on the parent view model;
 * a null view model makes disposal do nothing.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

internal class AiCorrectV1ReviewScreenUnlockEdit(
    private val parentViewModel: RecordDetailViewModel?,
) : DisposableEffectResult {
    override fun dispose() {
        parentViewModel?.setAiCorrectLocksEdit(false)
    }
}
