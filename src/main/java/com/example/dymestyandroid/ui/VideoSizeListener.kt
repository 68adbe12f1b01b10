package com.example.dymestyandroid.ui

import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Player.Listener installed on the ExoPlayer instance so we can react to
 * videoSize changes.
 */
private class VideoSizeListener(
    private val applyVideoSize: (VideoSize) -> Unit,
) : Player.Listener {
    /**
     * Forwards every size change straight to the callback, which decides how to apply it.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        applyVideoSize(videoSize)
    }
}
