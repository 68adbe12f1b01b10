/*
 * Compose dispose callback that unregisters the playback route guard session and does nothing when
 * the session is null.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.audio.MediaPlaybackRouteGuard

private class PlaybackRouteDisposeEffect(
    private val session: MediaPlaybackRouteGuard.Session?
) : DisposableEffectResult {
    override fun dispose() {
        session?.unregister()
    }
}
