/*
 * Stops Bluetooth SCO under the shared controller mutex so it cannot interleave with other guarded
 * SCO work. It returns true if SCO was already inactive or stopped cleanly, and false if a step
 * threw.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

private const val TAG = "BluetoothScoCtrl"

internal suspend fun stopInternalGuarded(context: Context): Boolean {
    return BluetoothScoController.mutex.withLock {
        // The check runs inside the lock, which makes repeated stops idempotent, and the skip path
        // leaves stopCount unchanged.
        if (!BluetoothScoController.scoActive) {
            Timber.tag(TAG).d("🔴 SCO 已停止，跳过重复停止（stopCount=${BluetoothScoController.stopCount}）")
            return@withLock true
        }
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            Timber.tag(TAG).d("🔴 ========== 停止 Bluetooth SCO ==========")
            Timber.tag(TAG).d("🔴 时间戳: ${System.currentTimeMillis()}")
            Timber.tag(TAG).d("🔴 当前状态: scoActive=${BluetoothScoController.scoActive}, isBluetoothScoOn=${am.isBluetoothScoOn}, mode=${am.mode}")

            // When the platform already reports SCO off, the stop calls are skipped, but the mode
            // restore and the flag updates still run.
            if (am.isBluetoothScoOn) {
                @Suppress("DEPRECATION")
                am.stopBluetoothSco()
                @Suppress("DEPRECATION")
                am.isBluetoothScoOn = false
                Timber.tag(TAG).d("🔴 ✅ 已调用 stopBluetoothSco()")
            }

            // 处于通话模式时恢复为普通模式
            if (am.mode == AudioManager.MODE_IN_COMMUNICATION) {
                am.mode = AudioManager.MODE_NORMAL
                Timber.tag(TAG).d("🔴 ✅ 已恢复音频模式为 NORMAL")
            }

            // The flags change only after the audio calls succeed, so stopCount counts completed
            // stops only.
            BluetoothScoController.scoActive = false
            BluetoothScoController.stopCount++
            Timber.tag(TAG).d("🔴 ✅ SCO 已停止（stopCount=${BluetoothScoController.stopCount}）")
            Timber.tag(TAG).d("🔴 最终状态: scoActive=${BluetoothScoController.scoActive}, isBluetoothScoOn=${am.isBluetoothScoOn}, mode=${am.mode}")

            true
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "🔴 ❌ 停止 SCO 失败: ${e.message}")
            BluetoothScoController.recordCrash()
            // The flag is cleared on failure too, so later calls skip instead of retrying.
            BluetoothScoController.scoActive = false
            false
        }
    }
}
