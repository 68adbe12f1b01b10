/*
 * Decodes a Base64 audio string, writes the bytes to a uniquely named file in the app cache
 * directory, and plays that file through AudioPlaybackUtils.playAudioFile with the delete flag set
 * to true. The file extension is wav when Pcm16Wav.isRiffWav accepts the bytes and mp3 otherwise.
 * Empty data, write failures and any other exception are logged, reported through onError on the
 * main thread, and answered with a null return.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Returns the player from playAudioFile, or null on any failure handled here.
 */
private suspend fun playBase64AudioBody(
        base64Audio: String,
        context: Context,
        onCompletion: () -> Unit,
        onError: ((String) -> Unit)?,
        forceSpeaker: Boolean,
        onPlaybackStart: () -> Unit,
        useMediaVolume: Boolean,
        preserveBluetoothCaptureRoute: Boolean
): MediaPlayer? {
    try {
        // 解码 Base64
        val audioBytes = Base64.decode(base64Audio, Base64.NO_WRAP)
        // Input that is not valid Base64 makes Base64.decode throw, which the outer catch handles.
        // Input that decodes to zero bytes is rejected here.
        if (audioBytes.isEmpty()) {
            Timber.tag("AudioPlaybackUtils").e("❌ Base64 音频数据为空")
            withContext(Dispatchers.Main) {
                onError?.invoke("音频数据为空")
            }
            return null
        }

        // Bytes that Pcm16Wav.isRiffWav accepts are saved as .wav. Everything else, even data that
        // is not MP3, is saved as .mp3.
        val ext = if (Pcm16Wav.isRiffWav(audioBytes)) "wav" else "mp3"
        // 创建临时文件
        val tempFile = File(context.cacheDir, "tts_audio_${UUID.randomUUID()}.$ext")

        // 写入文件（带异常处理）
        try {
            // use closes the stream even when write throws, so the delete below can act on a
            // closed file.
            FileOutputStream(tempFile).use {
                it.write(audioBytes)
                it.flush()
            }
            Timber.tag("AudioPlaybackUtils")
                    .d(
                            "✅ 临时音频文件创建成功: ${tempFile.absolutePath}, 大小: ${audioBytes.size} 字节"
                    )
        } catch (e: Exception) {
            Timber.tag("AudioPlaybackUtils").e(e, "%s", "❌ 创建或写入临时文件失败")
            // 如果文件已创建但写入失败，尝试删除
            try {
                // A partially written file is removed so broken audio does not build up in the
                // cache.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            } catch (deleteException: Exception) {
                // 忽略删除异常
            }
            withContext(Dispatchers.Main) { onError?.invoke("创建临时文件失败: ${e.message}") }
            return null
        }

        // 播放临时文件（传递 deleteOnComplete=true，让 playAudioFile 在播放完成后删除）
        val player =
                AudioPlaybackUtils.playAudioFile(
                        context,
                        tempFile,
                        onCompletion,
                        onError,
                        forceSpeaker,
                        onPlaybackStart,
                        useMediaVolume,
                        preserveBluetoothCaptureRoute,
                        true
                )
        return player
    } catch (e: Exception) {
        // Exceptions from playAudioFile also land here and are reported with this decode-failure
        // message.
        Timber.tag("AudioPlaybackUtils").e(e, "%s", "❌ 解码 Base64 音频数据失败")
        withContext(Dispatchers.Main) { onError?.invoke("解码音频数据失败: ${e.message}") }
        return null
    }
}
