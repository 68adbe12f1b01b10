/*
 * Clears the microphone path before BLE bridge recording or a translation handoff, and closes the
 * assistant screen if it is open. Both prepare methods release assistant audio, may stop MicGuard,
 * then abandon the realtime voice session, each step inside runCatching so a failure is logged and
 * the later steps still run. The bridge path then blocks for a fixed delay, while the translation
 * path suspends until the session is Idle or times out, then awaits SCO disconnect.
 */
package com.example.dymestyandroid.recorder

import android.content.Context
import android.content.Intent
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.assistant.AssistFallbackActivity
import com.example.dymestyandroid.assistant.IntelligentAssistantHandoffGate
import com.example.dymestyandroid.audio.BluetoothScoController
import com.example.dymestyandroid.background.stopMicGuard
import timber.log.Timber

private const val TAG = "BridgeRecordingPrep"
/**
 * This is a fixed delay for which prepareMicForBridgeRecording blocks its calling thread after the
 * releases, with no check of the HAL state.
 */
private const val HAL_RELEASE_SETTLE_MS = 300L
/** 翻译 handoff 最多等待助手会话落 Idle 的时长。 */
private const val TRANSLATION_IDLE_TIMEOUT_MS = 8000L

object BridgeRecordingPrepCoordinator {
	/**
	 * 同步释放助手音频、停止 MicGuard、放弃实时语音会话，并短暂等待 HAL 释放。
	 */
	fun prepareMicForBridgeRecording(context: Context) {
		Timber.tag(TAG).i("prepareMic: assistOpen=${AssistFallbackActivity.isAlreadyOpen()}")
		runCatching {
			AssistFallbackActivity.releaseAssistantAudioForBridgeRecording()
		}.onFailure { Timber.tag(TAG).w("releaseAssistantAudio 失败: ${it.message}") }

		runCatching { context.stopMicGuard() }
			.onFailure { Timber.tag(TAG).w("stopMicGuard 失败: ${it.message}") }

		runCatching {
			RealtimeVoiceSessionManager.getInstance(context).abandonSessionForBridgeRecording()
		}.onFailure { Timber.tag(TAG).e(it, "%s", "abandonSessionForBridgeRecording 失败: ${it.message}") }

		// This blocks the calling thread for the full 300 ms; an interruption cuts the wait short,
		// and the interrupt flag is restored for the caller.
		try {
			Thread.sleep(HAL_RELEASE_SETTLE_MS)
		} catch (_: InterruptedException) {
			Thread.currentThread().interrupt()
		}

		Timber.tag(TAG).i("prepareMic: done")
	}

	/**
	 * 放弃会话后 **等待 Manager 状态落到 Idle**（最多 [TRANSLATION_IDLE_TIMEOUT_MS]），再等 SCO 断开后返回是否已 Idle。
	 *
	 * - [preserveMicGuard] 为 true 时不调用 stopMicGuard。
	 */
	suspend fun prepareMicForTranslationHandoff(context: Context, preserveMicGuard: Boolean): Boolean {
		Timber.tag(TAG).i(
			"prepareTranslation: assistOpen=${AssistFallbackActivity.isAlreadyOpen()} preserveMicGuard=$preserveMicGuard"
		)
		runCatching {
			AssistFallbackActivity.releaseAssistantAudioForBridgeRecording()
		}.onFailure { Timber.tag(TAG).w("prepareTranslation releaseAssistantAudio 失败: ${it.message}") }

		if (!preserveMicGuard) {
			runCatching { context.stopMicGuard() }
				.onFailure { Timber.tag(TAG).w("prepareTranslation stopMicGuard 失败: ${it.message}") }
		}

		val mgr = RealtimeVoiceSessionManager.getInstance(context)
		runCatching {
			mgr.abandonSessionForBridgeRecording()
		}.onFailure { Timber.tag(TAG).e(it, "%s", "prepareTranslation abandonSession 失败: ${it.message}") }

		// An error thrown from awaitIdle is logged and treated as not idle, so the method then
		// returns false.
		val idle = runCatching {
			mgr.awaitIdle(TRANSLATION_IDLE_TIMEOUT_MS)
		}.onFailure { Timber.tag(TAG).e(it, "%s", "prepareTranslation awaitIdle 失败: ${it.message}") }
			.getOrDefault(false)

		// 助手会话落 Idle 后，等 SCO 通道断开再放行翻译。
		val (waitedMs, result) = runCatching {
			// The pair of waited milliseconds and a result label is only logged; it never changes
			// the returned value.
			BluetoothScoController.awaitAudioDisconnected(context.applicationContext)
		}.getOrElse {
			Timber.tag(TAG).w("prepareTranslation await SCO disconnect 失败: ${it.message}")
			0L to "exception"
		}
		Timber.tag(TAG).i(
			"prepareTranslation: done idle=$idle scoDisconnect=$result waitedMs=$waitedMs"
		)
		// The result reflects only the Idle wait; the SCO wait still runs even when idle is false.
		return idle
	}

	/** 助手浮层常驻时 BLE 录音前关闭 */
	fun dismissAssistIfOpen(context: Context) {
		// The handoff gate is completed before the open check, so it runs even when no assistant
		// screen is shown.
		IntelligentAssistantHandoffGate.completeHandoff()
		if (!AssistFallbackActivity.isAlreadyOpen()) return
		Timber.tag(TAG).i("dismissAssistIfOpen: 发送 ACTION_DISMISS_FOR_BLE_RECORD")
		runCatching {
			context.sendBroadcast(
				Intent("com.rennorio.dymestyandroid.action.DISMISS_FOR_BLE_RECORD").setPackage(context.packageName)
			)
		}.onFailure { Timber.tag(TAG).w("发送助手关闭广播失败: ${it.message}") }
	}

	/** 进入翻译交接前关闭已打开的助手 Activity */
	fun dismissAssistForTranslationHandoff(context: Context) {
		IntelligentAssistantHandoffGate.completeHandoff()
		if (!AssistFallbackActivity.isAlreadyOpen()) return
		Timber.tag(TAG).i("dismissAssistForTranslationHandoff: 发送 ACTION_DISMISS_FOR_TRANSLATION_HANDOFF")
		runCatching {
			context.sendBroadcast(
				Intent("com.rennorio.dymestyandroid.action.DISMISS_FOR_TRANSLATION_HANDOFF").setPackage(context.packageName)
			)
		}.onFailure { Timber.tag(TAG).w("发送翻译交接关闭广播失败: ${it.message}") }
	}
}
