/*
 * Cancels whatever job the shared reference holds at disposal time, so a job assigned after
 * construction is still cancelled. A null element is skipped.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

class JobCancelDisposable(private val refreshJob: Ref.ObjectRef<Job?>) : DisposableEffectResult {
    override fun dispose() {
        refreshJob.element?.cancel()
    }
}
