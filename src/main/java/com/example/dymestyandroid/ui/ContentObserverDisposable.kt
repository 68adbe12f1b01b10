/*
 * Tears down a Compose effect: it cancels whatever job the shared reference holds at disposal
 * time, then unregisters the content observer from its resolver.
 */
package com.example.dymestyandroid.ui

import android.content.ContentResolver
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class ContentObserverDisposable(
    private val refreshJob: Ref.ObjectRef<Job?>,
    private val resolver: ContentResolver,
    private val observer: ContentObserver,
) : DisposableEffectResult {
    override fun dispose() {
        refreshJob.element?.cancel()
        resolver.unregisterContentObserver(observer)
    }
}
