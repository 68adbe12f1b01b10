/*
 * Shows one feedback attachment full-screen in a dialog, choosing an image view, a video player or
 * an audio panel from the file's MIME type. For anything that isn't an image, one ExoPlayer is
 * built for the file's URI and starts playing on its own. It is released when the dialog leaves
 * composition or the URI changes, and the video and audio branches both drive that same instance.
 * The black backdrop and the corner close icon both call onDismiss.
 */
package com.example.dymestyandroid.ui

import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.dymestyandroid.R
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.feedback.FeedbackAttachmentLimits
import com.example.dymestyandroid.ui.theme.AppDimens
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

// Full-screen preview of a feedback attachment: an image, a video in a player view,
// or an audio file with a play/pause button. Tapping the background dismisses it.
@Composable
private fun FeedbackAttachmentPreviewDialog(file: FeedbackAttachmentFile, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This one check decides both whether a player is created and which branch renders below, so
    // an image never gets a player.
    val image = FeedbackAttachmentLimits.isImage(file.mimeType)

    // Keyed on file.uri, so recompositions reuse the same player. A different URI builds a fresh
    // one, and the effect below releases the old one.
    val player: ExoPlayer? = remember(file.uri) {
        if (image) null else {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(file.uri))
                prepare()
                // Playback begins as soon as preparation finishes, with no tap needed. This is why
                // the audio panel's local flag starts as true.
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
            }
        }
    }

    // The effect is keyed on the player instance. When it changes or the dialog is disposed, the
    // previous player is released, and the safe call makes the image case a no-op.
    DisposableEffect(player) { onDispose { player?.release() } }

    // Turning off the platform default width lets the dialog content fill the whole screen rather
    // than a centred window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
        ) {
            // Branches are tried in order: image, then video with a player, then the audio panel.
            // Any other non-image type, for example an unrecognised MIME type, falls through to
            // the audio panel.
            if (image) {
                AsyncImage(
                    model = file.uri,
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            } else if (FeedbackAttachmentLimits.isVideo(file.mimeType) && player != null) {
                // The factory runs when the view is created, so the player is bound to it once
                // rather than on every recomposition.
                AndroidView(
                    factory = {
                        PlayerView(it).apply {
                            // Match-parent sizing makes the PlayerView fill the 16:9 box that the
                            // modifier gives it.
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            )
                            useController = true
                            this.player = player
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .aspectRatio(16f / 9f)
                        .clickable(enabled = false, onClick = {}),
                )
            } else {
                // The panel is centred over the black backdrop. Its file name is shown in white so
                // it stays readable there.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp)
                        .clickable(enabled = false, onClick = {}),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(R.drawable.feedback_audio),
                        contentDescription = null,
                        modifier = Modifier.size(96.dp),
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                    Text(
                        text = file.fileName,
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                    if (player != null) {
                        var isPlaying by remember { mutableStateOf(true) }
                        // The toggle reads player.isPlaying rather than the local flag, so it
                        // follows the player's real state even after playback stops on its own.
                        TextButton(
                            onClick = {
                                if (player.isPlaying) {
                                    player.pause()
                                    isPlaying = false
                                } else {
                                    player.play()
                                    isPlaying = true
                                }
                            },
                        ) {
                            Text("Play/Pause")
                        }
                    }
                }
            }
            // Declared last in the Box, the close icon is drawn above whichever content branch
            // rendered. It sits in the top-end corner with its own click handler.
            Image(
                painter = painterResource(R.drawable.feedback_del),
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(28.dp)
                    .clickable(onClick = onDismiss),
            )
        }
    }
}
