/*
 * Checks that a local audio file exists and is non-empty, then passes it to playAudioFileRoute on
 * the main thread and returns the resulting MediaPlayer, or null. Missing or empty files, and
 * exceptions thrown while setting up playback, are logged and reported through onError on the main
 * thread. When deleteOnComplete is set, the file is deleted on a thrown exception, and the flag is
 * also passed through to playAudioFileRoute.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun playAudioFileBody(
        file: File,
        deleteOnComplete: Boolean,
        onError: ((String) -> Unit)?,
        context: Context,
        preserveBluetoothCaptureRoute: Boolean,
        useMediaVolume: Boolean,
        forceSpeaker: Boolean,
        onPlaybackStart: () -> Unit,
        onCompletion: () -> Unit
): MediaPlayer? {
    // 检查文件是否存在
    if (!file.exists() || file.length() <= 0) {
        // A zero-length file is rejected the same way as a missing one, so no player is created
        // for it.
        Timber.tag("AudioPlaybackUtils").e("❌ 音频文件不存在或为空: ${file.absolutePath}")
        // onError runs on the main thread because callers may update UI from it.
        withContext(Dispatchers.Main) {
            onError?.invoke("音频文件不存在或为空")
        }
        return null
    }

    try {
        // 播放音频文件
        val player = withContext(Dispatchers.Main) {
            // The arguments are passed in a different order from this function's parameters, so
            // match them by name when editing.
            playAudioFileRoute(
                context,
                preserveBluetoothCaptureRoute,
                useMediaVolume,
                forceSpeaker,
                file,
                onPlaybackStart,
                deleteOnComplete,
                onCompletion,
                onError
            )
        }

        return player

    } catch (e: Exception) {
        Timber.tag("AudioPlaybackUtils").e(e, "%s", "❌ 播放本地音频失败")
        // 播放失败时清理临时文件
        if (deleteOnComplete) {
            // Only files the caller marked disposable are removed. A failed delete is swallowed so
            // the error report below still runs.
            try {
                if (file.exists()) {
                    file.delete()
                }
            } catch (deleteException: Exception) {
                // 忽略删除异常
            }
        }
        withContext(Dispatchers.Main) {
            // The message embeds e.message, which can be null for some exceptions.
            reportPlayAudioFileError(onError, e)
        }
        return null
    }
}

/** Reports a playback failure that threw before any listener was attached. */
private fun reportPlayAudioFileError(onError: ((String) -> Unit)?, e: Exception) {
    onError?.invoke("播放失败: ${e.message}")
}
