/*
 * Dispose result for the review screen: when it leaves composition, it tells the parent view model
 * to stop locking editing, and it does nothing when there is no parent.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

private class AiCorrectV2ReviewScreenDisposeEffect(
    private val parentViewModel: RecordDetailViewModel?,
) : DisposableEffectResult {
    override fun dispose() {
        parentViewModel?.setAiCorrectLocksEdit(false)
    }
}
