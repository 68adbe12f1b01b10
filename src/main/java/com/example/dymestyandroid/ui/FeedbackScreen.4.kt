/*
 * Shows one removable feedback attachment as a chip, choosing its preview from the MIME type:
 * images load through Coil, videos get a first-frame bitmap taken off the main thread, and
 * anything else shows an audio icon. The video frame is held as composable state keyed on the
 * file's URI, and a grey placeholder fills the chip until the frame arrives or if it can't be
 * read. A delete button in the top-end corner calls the caller's removal callback.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.dymestyandroid.R
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.feedback.FeedbackAttachmentLimits
import kotlinx.coroutines.Dispatchers

// Draws one feedback attachment chip (an image, a video thumbnail or an audio icon,
// plus a close button).
@Composable
private fun FeedbackAttachmentChip(
    file: FeedbackAttachmentFile,
    modifier: Modifier,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    // The producer restarts only when file.uri changes, so a new mimeType with the same URI keeps
    // the old value. Starting at null makes the placeholder show first.
    val thumbnail by produceState<Bitmap?>(initialValue = null, file.uri) {
        // Non-video files never reach MediaMetadataRetriever, and any earlier bitmap is cleared.
        if (!FeedbackAttachmentLimits.isVideo(file.mimeType)) {
            value = null
            return@produceState
        }
        // Frame decoding blocks, so it runs on the IO dispatcher, and the result is assigned back
        // in the producer's coroutine.
        value = kotlinx.coroutines.withContext(Dispatchers.IO) {
            loadVideoThumbnail(context, file.uri)
        }
    }

    LiquidGlassSurface(modifier = modifier) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Branch order matters: the image check comes first, then video, and every other type,
            // unknown ones included, falls through to the audio icon.
            when {
                FeedbackAttachmentLimits.isImage(file.mimeType) -> AsyncImage(
                    model = file.uri,
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                FeedbackAttachmentLimits.isVideo(file.mimeType) -> {
                    // thumbnail is a delegated property, so Kotlin won't smart-cast it after the
                    // null check, which is why the next line uses !!.
                    if (thumbnail != null) {
                        Image(
                            bitmap = thumbnail!!.asImageBitmap(),
                            contentDescription = file.fileName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFFE8E8E8)),
                        )
                    }
                    // The play badge comes after the thumbnail or placeholder in the Box, so it is
                    // drawn on top of either one.
                    Image(
                        painter = painterResource(R.drawable.feedback_play),
                        contentDescription = stringResource(R.string.feedback_attach_video),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(32.dp),
                    )
                }

                else -> Image(
                    painter = painterResource(R.drawable.feedback_audio),
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            // The close button is the last child of the Box, so it sits above every preview and
            // receives the taps that call onRemove.
            Image(
                painter = painterResource(R.drawable.feedback_del),
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(22.dp)
                    .clickable(onClick = onRemove),
            )
        }
    }
}

// Reads the first frame of a video, or null if it cannot be read.
private fun loadVideoThumbnail(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    // Any exception from setting the source or reading the frame becomes null, which the chip
    // shows as the grey placeholder.
    return try {
        retriever.setDataSource(context, uri)
        // At time 0 with OPTION_CLOSEST_SYNC, this takes the sync frame nearest the start, and it
        // can itself return null.
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (_: Exception) {
        null
    } finally {
        // Release runs on both success and failure, and its own exceptions are swallowed so they
        // can't replace the returned result.
        try {
            retriever.release()
        } catch (_: Exception) {
        }
    }
}
