/*
 * Picks a Bluetooth output (SCO or A2DP) from the device's audio outputs and pins a MediaPlayer to
 * it. bindPreferredGlassesOutput uses findGlassesPlaybackOutput for the lookup, then calls
 * setPreferredDevice and reports whether pinning succeeded.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import timber.log.Timber

/**
 * 助手 SFX：优先经本机已连接的蓝牙音频输出（SCO / A2DP）播放。
 */
object AssistantGlassesSfxRoute {
    fun bindPreferredGlassesOutput(mp: MediaPlayer, context: Context, preferSco: Boolean = true, logTag: String = "AudioPlaybackUtils"): Boolean {
        // MediaPlayer.setPreferredDevice needs API 28, so older devices always get false and keep
        // the default route.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false

        val target = findGlassesPlaybackOutput(context, preferSco)
        if (target == null) {
            Timber.tag(logTag).w("⚠️ 未找到眼镜输出设备（SCO/A2DP），播放可能无声")
            return false
        }

        // A thrown error and a false return both give false; each case is logged with the device
        // name and type.
        val ok = runCatching { mp.setPreferredDevice(target) }
            .onSuccess { success ->
                if (success) Timber.tag(logTag).d(
                    "✅ setPreferredDevice: ${target.productName} type=${target.type}"
                ) else Timber.tag(logTag).w(
                    "⚠️ setPreferredDevice 返回 false: ${target.productName} type=${target.type}"
                )
            }
            .onFailure { e ->
                Timber.tag(logTag).w("⚠️ setPreferredDevice 失败: ${e.message}")
            }
            .getOrDefault(false)

        return ok
    }

    fun findGlassesPlaybackOutput(context: Context, preferSco: Boolean): AudioDeviceInfo? {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        // Only the first output of each type is considered, and a non-Bluetooth output is never
        // returned.
        val sco = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        val a2dp = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        // With preferSco true and only A2DP connected, A2DP is returned; with neither type
        // present, the result is null.
        return if (preferSco) sco ?: a2dp else a2dp ?: sco
    }
}
