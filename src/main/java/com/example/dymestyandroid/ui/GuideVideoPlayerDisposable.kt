/*
 * Disposes the guide video effect. It hands any pending URI to the page cache, then detaches the
 * surface and releases the player.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

import com.example.dymestyandroid.support.UserGuidePageCache

import java.util.concurrent.atomic.AtomicReference

internal class GuideVideoPlayerDisposable(
    private val pendingDiskCache: AtomicReference<String?>,
    private val scope: DisposableEffectScope,
    private val exoPlayer: ExoPlayer,
    private val appCtx: Context?,
) : DisposableEffectResult {
    override fun dispose() {
        // getAndSet clears the pending URI, so it is scheduled at most once. appCtx must be
        // non-null whenever a URI is pending.
        pendingDiskCache.getAndSet(null)?.let { uri ->
            UserGuidePageCache.scheduleCacheAfterDisplay(appCtx!!, uri)
        }
        runCatching { exoPlayer.clearVideoSurface() }
        exoPlayer.release()
    }
}
