/*
 * Decodes a Base64 audio payload and writes the bytes to a uniquely named file in the app cache
 * directory. That file is passed to playAudioFile, which deletes it once playback completes. The
 * file extension comes from sniffing the bytes: a RIFF WAV header gives .wav and anything else
 * gives .mp3. Every failure inside this method calls onError on the main dispatcher and returns
 * null.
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
 * 音频播放工具类
 * 支持 Base64 音频数据（RIFF WAV 按 .wav 保存，其余按 .mp3 保存）
 */
object AudioPlaybackUtils {
    
    /**
     * 播放 Base64 编码的音频数据
     * @param base64Audio Base64 编码的音频字符串（WAV 或 MP3）
     * @param context 上下文
     * @param onCompletion 播放完成回调
     * @param onError 播放错误回调
     * @param forceSpeaker 强制使用扬声器播放
     * @param onPlaybackStart 播放真正开始时的回调
     * @param useMediaVolume 使用媒体音量播放
     * @param preserveBluetoothCaptureRoute 传给 [playAudioFile]
     * @return MediaPlayer 实例（可用于控制播放）
     */
    suspend fun playBase64Audio(
        base64Audio: String,
        context: Context,
        onCompletion: () -> Unit = {},
        onError: (String) -> Unit = {},
        forceSpeaker: Boolean = false,
        onPlaybackStart: () -> Unit = {},
        useMediaVolume: Boolean = false,
        preserveBluetoothCaptureRoute: Boolean = true
    ): MediaPlayer? {
        // The outer try handles decode failures, since Base64.decode throws
        // IllegalArgumentException on malformed input, and any exception that escapes
        // playAudioFile.
        return try {
            // 解码 base64 字符串
            val audioBytes = Base64.decode(base64Audio, Base64.NO_WRAP)
            
            // An empty input string decodes to zero bytes; it is rejected here so that no empty
            // file is written.
            if (audioBytes.isEmpty()) {
                Timber.tag("AudioPlaybackUtils").e("❌ Base64 音频数据为空")
                withContext(Dispatchers.Main) {
                    onError("音频数据为空")
                }
                // This return leaves the whole function with null and does not pass through the
                // outer catch.
                return null
            }

            // Only the RIFF check decides the format, so any non-WAV payload is labelled .mp3
            // without being verified.
            val ext = if (Pcm16Wav.isRiffWav(audioBytes)) "wav" else "mp3"
            
            // 创建临时文件
            val tempFile = File(context.cacheDir, "tts_audio_${UUID.randomUUID()}.$ext")

            // 写入音频数据
            try {
                // The stream is closed in finally, so a write that throws still releases the file
                // descriptor before the catch below runs.
                val fileOutputStream = FileOutputStream(tempFile)
                try {
                    fileOutputStream.write(audioBytes)
                    fileOutputStream.flush()
                } finally {
                    fileOutputStream.close()
                }
                Timber.tag("AudioPlaybackUtils").d("✅ 临时音频文件创建成功: ${tempFile.absolutePath}, 大小: ${audioBytes.size} 字节")
            } catch (e: Exception) {
                // Reached when the file cannot be opened or written, in which case a partial file
                // may be left on disk.
                Timber.tag("AudioPlaybackUtils").e(e, "❌ 创建或写入临时文件失败")
                // 尝试删除可能已创建的空文件
                try {
                    // A failed delete is ignored because the write error is already being
                    // reported.
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                } catch (deleteException: Exception) {
                    // 忽略删除异常
                }
                // onError is switched to Main so callers can touch UI no matter which dispatcher
                // called this method.
                withContext(Dispatchers.Main) {
                    onError("创建音频文件失败: ${e.message}")
                }
                return null
            }

            // 播放创建的音频文件
            playAudioFile(
                context = context,
                file = tempFile,
                onCompletion = onCompletion,
                onError = onError,
                forceSpeaker = forceSpeaker,
                onPlaybackStart = onPlaybackStart,
                useMediaVolume = useMediaVolume,
                preserveBluetoothCaptureRoute = preserveBluetoothCaptureRoute,
                // 播放完毕后删除临时 TTS 文件（仅限此调用路径创建的临时文件）
                autoDeleteFileOnCompletion = true
            )
        } catch (e: Exception) {
            // The message says decoding failed even when the exception came from playAudioFile.
            Timber.tag("AudioPlaybackUtils").e(e, "❌ 解码 Base64 音频数据失败")
            withContext(Dispatchers.Main) {
                onError("音频解码失败: ${e.message}")
            }
            null
        }
    }

}
