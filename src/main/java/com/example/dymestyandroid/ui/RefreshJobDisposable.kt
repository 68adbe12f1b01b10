/*
 * When the effect is disposed, cancels the job currently held in the shared reference, if one is
 * set.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class RefreshJobDisposable(
    private val refreshJob: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        refreshJob.element?.cancel()
    }
}
