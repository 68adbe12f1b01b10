/*
 * Unregisters the playback route session when the composable leaves composition.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.example.dymestyandroid.audio.MediaPlaybackRouteGuard

@Composable
private fun PlayerCardRouteDispose() {
    var playbackRouteSession by remember { mutableStateOf<MediaPlaybackRouteGuard.Session?>(null) }
    DisposableEffect(Unit) {
        // The session is read once when the effect starts; onDispose unregisters that captured
        // value rather than any later one, and does nothing if it was null.
        val session = playbackRouteSession
        onDispose {
            session?.unregister()
        }
    }
}
