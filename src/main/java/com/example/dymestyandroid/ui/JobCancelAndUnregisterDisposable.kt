/*
 * Cleans up a Compose effect that owns both a refresh job and a content observer. On disposal it
 * cancels the job currently held in the shared reference, if there is one, and then unregisters
 * the observer from the resolver. After that, content changes can no longer start new work.
 */
package com.example.dymestyandroid.ui

import android.content.ContentResolver
import android.database.ContentObserver

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

class JobCancelAndUnregisterDisposable(
    private val refreshJob: Ref.ObjectRef<Job?>,
    private val contentResolver: ContentResolver,
    private val observer: ContentObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the reference at disposal, so the most recently assigned job is the one cancelled.
        // A null element skips cancellation but still unregisters.
        refreshJob.element?.cancel()
        contentResolver.unregisterContentObserver(observer)
    }
}
