/*
 * Routes broadcasts that signal lost glasses or Bluetooth audio to one disconnect handler, and
 * routes two custom dismiss actions to dismissAndClose. Every call gets the same
 * constructor-captured state. That includes the Compose flags isHandlingDisconnect,
 * lastDisconnectHandledAtMs and dismissInFlight, which this receiver passes on without reading
 * them itself. Each disconnect call adds a reason string naming the broadcast that triggered it.
 */
package com.example.dymestyandroid.assistant

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

class DisconnectReceiver(
    private val vm: IntelligentAssistantVM,
    private val scope: CoroutineScope,
    private val isHandlingDisconnect: MutableState<Boolean>,
    private val lastDisconnectHandledAtMs: MutableState<Long>,
    private val ctx: Context,
    private val manager: RealtimeVoiceSessionManager,
    private val activity: AssistFallbackActivity,
    private val dismissInFlight: MutableState<Boolean>
) : BroadcastReceiver() {
    /**
     * A null intent, or any action not listed below, matches no branch and does nothing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "BLE_DEVICE_DISCONNECTED" -> {
                handleGlassesDisconnected(vm, scope, isHandlingDisconnect, lastDisconnectHandledAtMs, ctx, manager, activity, dismissInFlight, "BLE_DEVICE_DISCONNECTED")
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // With Int.MIN_VALUE as the default, a missing extra can never equal STATE_OFF.
                // Only an explicit adapter power-off counts as a disconnect, and all other adapter
                // states are ignored.
                val s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                if (s == BluetoothAdapter.STATE_OFF) {
                    handleGlassesDisconnected(vm, scope, isHandlingDisconnect, lastDisconnectHandledAtMs, ctx, manager, activity, dismissInFlight, "BluetoothAdapter.STATE_OFF")
                    return
                }
            }
            // This broadcast fires when audio output is about to fall back to the device speaker,
            // for example when a headset drops. It is handled as a disconnect with no further
            // checks.
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                handleGlassesDisconnected(vm, scope, isHandlingDisconnect, lastDisconnectHandledAtMs, ctx, manager, activity, dismissInFlight, "ACTION_AUDIO_BECOMING_NOISY")
            }
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                // A missing extra reads as -1, which matches no profile state. Connecting,
                // connected and disconnecting changes are ignored, and only STATE_DISCONNECTED
                // proceeds.
                val st = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                if (st == BluetoothProfile.STATE_DISCONNECTED) {
                    handleGlassesDisconnected(vm, scope, isHandlingDisconnect, lastDisconnectHandledAtMs, ctx, manager, activity, dismissInFlight, "BluetoothHeadset.STATE_DISCONNECTED")
                }
            }
            "com.rennorio.dymestyandroid.action.DISMISS_FOR_BLE_RECORD" -> {
                Timber.tag("RennorioVoice").d("🎙️ 收到会议录音请求，关闭助手浮层（会话已在 PREPARE 阶段收束）")
                // Both dismiss actions pass false, false for the first two flags. They differ only
                // in the last one, which is true here and false for the translation handoff.
                dismissAndClose(vm, manager, activity, ctx, scope, dismissInFlight,
                    false, false, true)
            }
            "com.rennorio.dymestyandroid.action.DISMISS_FOR_TRANSLATION_HANDOFF" -> {
                Timber.tag("RennorioVoice").d("🌐 收到翻译交接请求，关闭助手浮层（保留已转移的 MicGuard）")
                dismissAndClose(vm, manager, activity, ctx, scope, dismissInFlight,
                    false, false, false)
            }
        }
    }
}
