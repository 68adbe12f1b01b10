package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

// On screen leave, release the AI-correct edit lock held on the parent view model.
private class AiCorrectV1ScreenUnlockEdit(
    private val parentViewModel: RecordDetailViewModel?,
) : DisposableEffectResult {
    override fun dispose() {
        // With no parent view model there is no lock to clear, so disposal does nothing.
        parentViewModel?.aiCorrectLocksEdit = false
    }
}
