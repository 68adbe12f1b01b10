package com.example.dymestyandroid.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import timber.log.Timber

/**
 * 统一监听媒体播放期间的输出路由变化，并在蓝牙输出恢复后“重整”播放器。
 *
 * 策略：
 * 1. 监听 AUDIO_BECOMING_NOISY / AudioDeviceCallback，识别读取已连接的蓝牙设备。
 * 2. 当蓝牙输出设备恢复且正在播放时，重新调用播放器 seek/start。
 */
object MediaPlaybackRouteGuard {

    private const val TAG = "MediaRouteGuard"

    /**
     * Holds the listener state for one playback; the caller supplies the current player lazily and
     * its own notion of whether playback is active, and both are checked again when a refresh
     * runs.
     */
    class Session(
        private val context: Context,
        private val playerProvider: () -> MediaPlayer?,
        private val isPlaying: () -> Boolean,
        private val onResumeAfterRouteRestore: (() -> Unit)? = null
    ) {

        private var registered = false
        private var hadBluetoothOutput = false
        /**
         * Handler on the main looper: device callbacks are delivered on it and refresh work is
         * posted to it, so calls to the player happen on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Only logs the noisy broadcast; it takes no action on the player.
         */
        private val becomingNoisyReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                    Timber.tag(TAG).d("📴 ACTION_AUDIO_BECOMING_NOISY")
                }
            }
        }

        private val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                // A batch with several devices counts once if any one of them is a Bluetooth
                // output type.
                val hasBt = addedDevices.any { isBluetoothOutput(it.type) }
                if (hasBt) {
                    hadBluetoothOutput = true
                    if (isPlaying()) {
                        // Posting defers the refresh to a later main-loop turn, so state may
                        // change before it runs; refreshPlaybackIfNeeded therefore checks the
                        // player and isPlaying again.
                        handler.post { refreshPlaybackIfNeeded("bt-device-added") }
                    }
                }
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                val removedBt = removedDevices.any { isBluetoothOutput(it.type) }
                if (removedBt) {
                    // Cleared if any removed device is Bluetooth, even when another Bluetooth
                    // output stays connected.
                    hadBluetoothOutput = false
                }
            }
        }

        fun register() {
            // This guard makes repeated calls no-ops, so the receiver and callback are never
            // registered twice.
            if (registered) return
            registered = true
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Snapshot taken before the callback is added; the platform also reports
            // already-connected devices to a new AudioDeviceCallback, so registering during
            // playback with Bluetooth present can trigger one refresh.
            hadBluetoothOutput = hasBluetoothOutput(am)
            context.registerReceiver(
                becomingNoisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            )
            am.registerAudioDeviceCallback(deviceCallback, handler)
            Timber.tag(TAG).d("✅ session registered")
        }

        fun unregister() {
            if (!registered) return
            registered = false
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Each removal is wrapped separately, so a failure in the first does not skip the
            // second.
            runCatching { context.unregisterReceiver(becomingNoisyReceiver) }
            runCatching { am.unregisterAudioDeviceCallback(deviceCallback) }
            Timber.tag(TAG).d("🛑 session unregistered")
        }

        /**
         * Re-routes audio by pausing, seeking back to the captured position and starting again; at
         * 42000 ms it pauses, seeks to 42000, restarts, then notifies the caller.
         */
        private fun refreshPlaybackIfNeeded(reason: String) {
            val player = playerProvider() ?: return
            if (!isPlaying()) return
            // If reading the position throws, it falls back to 0 and playback restarts from the
            // beginning.
            val pos = runCatching { player.currentPosition }.getOrNull() ?: 0
            runCatching {
                // pause is skipped when the player is not actually playing, though seekTo and
                // start still run.
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(pos)
                player.start()
                // The caller's hook runs only if seekTo and start did not throw; any exception
                // skips it and is logged as a warning.
                onResumeAfterRouteRestore?.invoke()
                Timber.tag(TAG).d("🔄 路由恢复后刷新播放 pos=$pos reason=$reason")
            }.onFailure { e ->
                Timber.tag(TAG).w("路由恢复刷新失败: ${e.message}")
            }
        }
    }

    private fun hasBluetoothOutput(am: AudioManager): Boolean =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isBluetoothOutput(it.type) }

    /**
     * A2DP, SCO and BLE headset types count as Bluetooth output; other types such as wired
     * headsets do not.
     */
    private fun isBluetoothOutput(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET
}
