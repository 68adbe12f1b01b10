/*
 * Shows a guide video in a looping ExoPlayer hosted inside a Compose AndroidView, with sound on
 * only when the controller is shown. The player is rebuilt whenever url or mimeType change, and
 * each player is released when its effect is disposed. When cacheRemoteUrl is given, it is passed
 * to UserGuidePageCache.scheduleCacheAfterDisplay at most once: either after playback has been
 * ready for 1.5 seconds, or at disposal if that never happened. The polling effect and the dispose
 * effect share one AtomicReference, which decides which of them does it.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuidePageCache
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import timber.log.Timber

@Composable
private fun GuideVideoPlayer(
    url: String,
    mimeType: String? = null,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    showController: Boolean = false,
    cacheRemoteUrl: String? = null
) {
    val context = LocalContext.current
    // The application context, not the composition's, is what gets passed to the cache scheduler,
    // including from onDispose.
    val appCtx = remember(context) { context.applicationContext }

    // Holds the URL still waiting to be cached. Because getAndSet(null) is atomic, the first of
    // the ready poll or disposal to call it gets the URL and the other gets null.
    val pendingDiskCache = remember(cacheRemoteUrl) {
        AtomicReference<String?>(cacheRemoteUrl)
    }
    // Only url and mimeType are keys, so later changes to autoPlay or showController do not
    // rebuild the player, and the volume keeps the value chosen at creation.
    val player = remember(url, mimeType) {
        ExoPlayer.Builder(context).build().apply {
            val item = MediaItem.Builder()
                .setUri(Uri.parse(url))
                .apply {
                    var mt = mimeType?.takeIf { it.isNotBlank() }
                    if (mt == null && url.startsWith("file:", ignoreCase = true)) {
                        mt = "video/mp4"
                    }
                    if (mt != null) {
                        setMimeType(mt)
                    }
                }
                .build()
            setMediaItem(item)
            repeatMode = Player.REPEAT_MODE_ALL
            volume = if (showController) 1f else 0f
            addListener(
                object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        Timber.tag("UserGuideVideo").w(error, "%s", "playback error url=$url mime=$mimeType")
                    }
                }
            )
            prepare()
            playWhenReady = autoPlay
        }
    }
    LaunchedEffect(autoPlay, player) {
        player.playWhenReady = autoPlay
        if (autoPlay && player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
            player.play()
        }
    }
    // Waits until the video is ready and has been shown briefly before caching it to disk.
    LaunchedEffect(player, cacheRemoteUrl) {
        cacheRemoteUrl ?: return@LaunchedEffect
        while (true) {
            // Polls every 100 ms. Once the player is READY, it waits 1500 ms and then takes the
            // pending URL. A player error stops the polling without clearing the URL, so disposal
            // still schedules the cache.
            if (player.playbackState == Player.STATE_READY) {
                delay(1500)
                pendingDiskCache.getAndSet(null)?.let { UserGuidePageCache.scheduleCacheAfterDisplay(appCtx, it) }
                return@LaunchedEffect
            }
            if (player.playerError != null) {
                return@LaunchedEffect
            }
            delay(100)
        }
    }
    DisposableEffect(player, cacheRemoteUrl) {
        onDispose {
            // If the ready poll already took the URL, pending is null here, and nothing is
            // scheduled a second time.
            val pending = pendingDiskCache.getAndSet(null)
            player.release()
            pending?.let { UserGuidePageCache.scheduleCacheAfterDisplay(appCtx, it) }
        }
    }
    AndroidView(
        factory = { ctx: Context ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.user_guide_player_view, null, false) as PlayerView
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            view.useController = showController
            view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            // White fallback so the shutter never shows black.
            view.setShutterBackgroundColor(Color.WHITE)
            view.setBackgroundColor(Color.WHITE)
            view.player = player
            view.setOnClickListener {
                // Tapping toggles play and pause only when there is no controller; otherwise this
                // click handler does nothing.
                if (!showController) {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                }
            }
            view
        },
        modifier = modifier,
        update = {
            it.useController = showController
            it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            if (it.player !== player) {
                // The update block runs on recomposition. When a new url or mimeType creates a new
                // player, the existing view is rebound to it rather than inflated again.
                it.player = player
            }
        }
    )
}
