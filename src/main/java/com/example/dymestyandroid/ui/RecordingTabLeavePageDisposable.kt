/*
 * When the recording tab's effect is disposed, this logs a single leave_page analytics event for
 * the record section.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.storage.UserPrefs

/**
 * [androidx.compose.runtime.DisposableEffect] when leaving the recording tab: analytics leave_page.
 */
internal class RecordingTabLeavePageDisposable(
    private val ctx: Context,
    private val user: UserPrefs.User?,
) : DisposableEffectResult {
    override fun dispose() {
        // user?.id passes null when no user is signed in, so the event is still logged without an
        // id.
        EventLogger.log(
            ctx,
            user?.id,
            "record",
            "leave_page",
            "RecordingListViewController",
            1,
        )
    }
}
