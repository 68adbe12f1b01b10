/*
 * Shows one user-guide media item in Compose, first asking UserGuidePageCache whether a cached
 * file exists for its URL. That answer sets both the URL given to the video player or image loader
 * and whether a successful remote image load should schedule caching. Videos go to
 * GuideVideoPlayer, with a MIME hint only for local files. Images go through a Coil request.
 */
package com.example.dymestyandroid.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.dymestyandroid.support.UserGuideMediaUi
import com.example.dymestyandroid.support.UserGuidePageCache
import com.example.dymestyandroid.ui.theme.UserGuideColors

// Draws a guide's media, as a video player for videos and as an image otherwise, loading it from
// the local cache when available and from the remote URL otherwise.
@Composable
private fun GuideMediaFill(
    media: UserGuideMediaUi,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    showController: Boolean = false,
    autoPlayVideo: Boolean = true,
    playVideo: Boolean = autoPlayVideo,
) {
    val context = LocalContext.current
    // The lookup is remembered per media.url, so a file cached later is only used once the URL
    // changes or this composable re-enters composition.
    val source = remember(media.url) {
        UserGuidePageCache.resolveMediaForDisplay(context, media.url)
    }
    val isRemote = source is UserGuidePageCache.MediaDisplaySource.Remote
    val displayUrl = when (source) {
        is UserGuidePageCache.MediaDisplaySource.Local -> Uri.fromFile(source.file).toString()
        is UserGuidePageCache.MediaDisplaySource.Remote -> source.url
    }
    // Local files get a MIME hint, and a blank or generic type falls back. For example,
    // "application/octet-stream" becomes "video/mp4". Remote sources pass null.
    val videoMimeHint = when (source) {
        is UserGuidePageCache.MediaDisplaySource.Local ->
            source.mimeType.takeIf { it.isNotBlank() && !it.equals("application/octet-stream", ignoreCase = true) }
                ?: "video/mp4"
        else -> null
    }
    if (media.isVideo) {
        // When playback is off, only the background box is drawn, so the slot keeps its size
        // without creating a player.
        if (!playVideo) {
            Box(modifier = modifier.background(UserGuideColors.surface))
            return
        }
        // The last argument is the original URL for remote sources and null for local ones.
        GuideVideoPlayer(
            displayUrl,
            videoMimeHint,
            modifier.background(UserGuideColors.surface),
            autoPlayVideo,
            showController,
            media.url.takeIf { isRemote },
        )
    } else {
        // isRemote is a key so the request, and whether it carries the caching listener, is
        // rebuilt when the source changes.
        val imageRequest = remember(displayUrl, media.url, isRemote) {
            ImageRequest.Builder(context)
                .data(displayUrl)
                .crossfade(true)
                .apply {
                    if (isRemote) {
                        // Only remote images schedule caching, and only after a successful load.
                        // Load errors are ignored.
                        listener(
                            onSuccess = { _, _ ->
                                UserGuidePageCache.scheduleCacheAfterDisplay(context, media.url)
                            },
                            onError = { _, _ -> },
                        )
                    }
                }
                .build()
        }
        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            modifier = modifier.background(UserGuideColors.surface),
            contentScale = contentScale,
        )
    }
}
