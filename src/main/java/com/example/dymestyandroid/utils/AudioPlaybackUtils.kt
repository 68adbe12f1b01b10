/*
 * Decodes a Base64 audio payload and writes the bytes to a uniquely named file in the app cache
 * directory. That file is passed to playAudioFile, which deletes it once playback completes. The
 * file extension comes from sniffing the bytes: a RIFF WAV header gives .wav and anything else
 * gives .mp3. Every failure inside this method calls onError on the main dispatcher and returns
 * null.
 */
package com.example.dymestyandroid.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Base64
import com.example.dymestyandroid.audio.BluetoothScoController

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

    /**
     * 播放本地音频文件，自动处理蓝牙 SCO / A2DP 切换（路由细节见 playAudioFileRoute）。
     * @param autoDeleteFileOnCompletion 播放结束或失败后删除 [file]
     * @return 已开始播放的 MediaPlayer；失败时经 [onError]（主线程）报告并返回 null
     */
    suspend fun playAudioFile(
        context: Context,
        file: File,
        onCompletion: () -> Unit = {},
        onError: ((String) -> Unit)? = null,
        forceSpeaker: Boolean = false,
        onPlaybackStart: () -> Unit = {},
        useMediaVolume: Boolean = false,
        preserveBluetoothCaptureRoute: Boolean = true,
        autoDeleteFileOnCompletion: Boolean = false
    ): MediaPlayer? = playAudioFileBody(
        file = file,
        deleteOnComplete = autoDeleteFileOnCompletion,
        onError = onError,
        context = context,
        preserveBluetoothCaptureRoute = preserveBluetoothCaptureRoute,
        useMediaVolume = useMediaVolume,
        forceSpeaker = forceSpeaker,
        onPlaybackStart = onPlaybackStart,
        onCompletion = onCompletion
    )

    /** Hard-stops Bluetooth SCO using the application context. */
    suspend fun releaseScoForPlayback(context: Context) {
        BluetoothScoController.stopHard(context.applicationContext)
    }

    /** 为播放建立蓝牙 SCO；返回 true 表示本次调用已启动 SCO（播放结束后需释放）。 */
    suspend fun prepareScoForPlayback(context: Context): Boolean {
        // Passes the application context, never the caller's possibly short-lived one.
        return BluetoothScoController.start(context.applicationContext)
    }

    /** 正常播完：SCO 保留一段 warm 时间，紧接着的下一段播放可直接复用。 */
    suspend fun releaseScoAfterCompletion(context: Context) {
        val app = context.applicationContext
        if (!BluetoothScoController.releaseWarm(app)) {
            (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        }
        Timber.tag("AudioPlaybackUtils").d("✅ 播放完成，SCO 延迟释放")
    }

    /** 播放出错：立即硬停 SCO 并回到 MODE_NORMAL。 */
    suspend fun releaseScoAfterError(context: Context) {
        val app = context.applicationContext
        BluetoothScoController.stopHard(app)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        Timber.tag("AudioPlaybackUtils").d("✅ 播放出错，SCO 已释放")
    }

    /**
     * 实时检测蓝牙音频设备是否连接
     * 先查输出设备，再通过 BluetoothProfile 检测连接状态
     */
    fun hasBluetoothDevice(context: Context): Boolean {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                }
            ) {
                return true
            }
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        } catch (e: Exception) {
            Timber.tag("AudioPlaybackUtils").e(e, "%s", "检查蓝牙设备失败")
            false
        }
    }

    /** 当前输出设备中是否有 (SCO, A2DP)。 */
    fun bluetoothScoAndA2dpFromRoute(audioManager: AudioManager): Pair<Boolean, Boolean> {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val hasSco = outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        val hasA2dp = outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        return hasSco to hasA2dp
    }

}
