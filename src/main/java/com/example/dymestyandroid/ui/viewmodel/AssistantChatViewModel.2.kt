/*
 * Streams an assistant reply to text-to-speech as its display text grows. The reply text collects
 * in streamTtsRaw, and flushStreamTextToAutoTts sends only the characters not yet sent to the
 * stream TTS client. On the first send it starts PCM capture under a cache key.
 * finishStreamAutoTtsIfNeeded flushes the remaining text, rebinds the capture key to the final
 * message id and text, and ends the turn. The stream key and language must be set before any of
 * this does anything, and canSpeakAssistantTts gates every step on mute state and BLE connection.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.audio.BluetoothAudioOutputMonitor
import com.example.dymestyandroid.storage.AssistantTtsPcmCache
import com.example.dymestyandroid.utils.AutoStreamTtsClient
import com.example.dymestyandroid.utils.BleConnectionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps the chat UI state, one-shot effects and the bookkeeping for the current TTS stream, all
 * held in mutable fields that the private methods below share.
 */
class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = application.applicationContext

    internal val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * A SharedFlow created with no replay or buffer, so emit suspends and effects emitted while
     * nothing collects are dropped; that is why toasts are emitted from launched coroutines.
     */
    internal val _effects = MutableSharedFlow<AssistantChatEffect>()

    /** 流式 PCM 落盘使用的 stableKey（未 finish 前 messageId 可能为 0）。 */
    private var streamTtsAssistantKey: String? = null

    /** 当前流是否已向 [AutoStreamTtsClient] 请求 [startPcmCapture]。 */
    private var streamTtsCaptureStarted: Boolean = false

    /** 本轮是否已向 Auto 发送 finish。 */
    private var streamTtsFinished: Boolean = false

    /** 当前流的内容语言代码；为空时不合成。 */
    private var streamTtsLang: String? = null

    /** [streamTtsRaw] 中已送入 TTS 的字符数。 */
    private var streamTtsSentCharCount: Int = 0

    /**
     * When set, flush does nothing, and finish only marks the turn finished, so no further text or
     * finish reaches the client for this stream.
     */
    private var streamTtsStoppedForProtocol: Boolean = false

    /** 助手流的 displayText 拼接。 */
    private val streamTtsRaw = StringBuilder()

    /**
     * Sets the started flag only after every check passes, so a failed gate or missing key or
     * language leaves capture unstarted and the next flush tries again.
     */
    private fun ensureStreamPcmCaptureStarted() {
        if (streamTtsCaptureStarted) return
        if (!canSpeakAssistantTts()) return
        val key = streamTtsAssistantKey ?: return
        val lang = streamTtsLang ?: return
        if (lang.isBlank()) return
        // If the message is missing or its messageId is zero or null, the provisional key is used;
        // for example, an unsaved reply with id 0 gets provisionalKey(key, lang).
        val msg = _uiState.value.messages.firstOrNull { it.stableKey == key }
        val messageId = msg?.messageId
        val text = streamTtsRaw.toString()
        // 尚无持久化 messageId 时先用临时 key，finish 时再重绑
        val cacheKey = if (messageId != null && messageId > 0L) {
            AssistantTtsPcmCache.cacheKey(
                persistedMessageId = messageId,
                textPlain = text,
                languageCode = lang,
            )
        } else {
            AssistantTtsPcmCache.provisionalKey(key, lang)
        }
        getAutoStreamTtsClient().startPcmCapture(cacheKey)
        streamTtsCaptureStarted = true
        Timber.tag("AssistantChatVM").i("tts_cache capture_start key=$cacheKey")
    }

    /**
     * Runs only once capture has started. It recomputes the key from the current messageId and
     * text so PCM captured under a provisional key ends up under the final one.
     */
    private fun rebindStreamPcmCaptureIfNeeded() {
        if (!streamTtsCaptureStarted) return
        val key = streamTtsAssistantKey ?: return
        val lang = streamTtsLang ?: return
        if (lang.isBlank()) return
        val msg = _uiState.value.messages.firstOrNull { it.stableKey == key }
        // When no streamed text exists, the stored message content is used so the key still
        // reflects what was spoken.
        val text = streamTtsRaw.toString().ifBlank { msg?.content.orEmpty() }
        val cacheKey = AssistantTtsPcmCache.cacheKey(
            persistedMessageId = msg?.messageId,
            textPlain = text,
            languageCode = lang,
        )
        getAutoStreamTtsClient().rebindPcmCaptureKey(cacheKey)
    }

    /**
     * Checks mute first, then BLE connection, and reports only the first failure. A missing cached
     * Bluetooth output is only logged and does not block.
     */
    private fun canSpeakAssistantTts(logSkip: Boolean = false, notifyUser: Boolean = false): Boolean {
        if (getVoiceManager().isMuted().value) {
            if (logSkip) Timber.tag("AssistantChatVM").i("tts_diag gate BLOCK muted")
            if (notifyUser) viewModelScope.launch { _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_tts_muted_message)) }
            return false
        }
        if (!BleConnectionStatus.isBleConnected(appCtx)) {
            if (logSkip) Timber.tag("AssistantChatVM").i("tts_diag gate BLOCK ble_not_connected")
            if (notifyUser) viewModelScope.launch { _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_bluetooth_required_message)) }
            return false
        }
        if (!BluetoothAudioOutputMonitor.hasBluetoothOutputCached()) {
            Timber.tag("AssistantChatVM").i("tts_diag gate WARN bt_output_cached=false (仍继续合成)")
        }
        return true
    }

    /**
     * The gate runs on the caller's thread; receiver registration and preconnect run on
     * Dispatchers.Default.
     */
    private fun maybePreconnectAutoTts() {
        if (!canSpeakAssistantTts(logSkip = true)) {
            Timber.tag("AssistantChatVM").i("tts_diag preconnect SKIP gate")
            return
        }
        viewModelScope.launch(Dispatchers.Default) {
            BluetoothAudioOutputMonitor.ensureRegistered(appCtx)
            getAutoStreamTtsClient().preconnect()
        }
    }

    /**
     * 将 [streamTtsRaw]（displayText）中尚未发送的前缀交给 Auto，用于长回复的边出字边合成。
     */
    private fun flushStreamTextToAutoTts() {
        if (streamTtsStoppedForProtocol) {
            Timber.tag("AssistantChatVM").i("tts_diag flush SKIP protocol_stop key=$streamTtsAssistantKey")
            return
        }
        if (!canSpeakAssistantTts(logSkip = true)) {
            Timber.tag("AssistantChatVM").i(
                "tts_diag flush SKIP gate sent=$streamTtsSentCharCount rawLen=${streamTtsRaw.length}",
            )
            return
        }
        val lang = streamTtsLang
        if (lang.isNullOrBlank()) {
            Timber.tag("AssistantChatVM").i(
                "tts_diag flush SKIP no_lang sent=$streamTtsSentCharCount rawLen=${streamTtsRaw.length}",
            )
            return
        }
        val full = streamTtsRaw.toString()
        // Example: sent=5 and raw "Hello world" (length 11) gives delta " world" and sent=11. A
        // second call with no new text returns here.
        if (streamTtsSentCharCount >= full.length) return
        val delta = full.substring(streamTtsSentCharCount)
        // The counter advances before the client call, so if appendText fails, those characters
        // are not resent.
        streamTtsSentCharCount = full.length
        ensureStreamPcmCaptureStarted()
        markTtsPreparingIfNeeded()
        getAutoStreamTtsClient().appendText(delta)
        Timber.tag("AssistantChatVM").i(
            "tts_diag flush→client len=${delta.length} sent=$streamTtsSentCharCount lang=$streamTtsLang key=$streamTtsAssistantKey",
        )
    }
    /**
     * Does not set the finished flag when the gate or language check fails, so a later call can
     * still finish the turn.
     */
    private fun finishStreamAutoTtsIfNeeded() {
        if (streamTtsStoppedForProtocol) {
            streamTtsFinished = true
            Timber.tag("AssistantChatVM").i("tts_diag finish SKIP protocol_stop key=$streamTtsAssistantKey")
            return
        }
        if (streamTtsFinished) {
            Timber.tag("AssistantChatVM").i("tts_diag finish SKIP already_finished key=$streamTtsAssistantKey")
            return
        }
        if (!canSpeakAssistantTts(logSkip = true)) {
            Timber.tag("AssistantChatVM").w(
                "tts_diag finish SKIP gate — 若此前已 start/append，本轮可能卡在无 finish",
            )
            return
        }
        val lang = streamTtsLang
        if (lang.isNullOrBlank()) {
            Timber.tag("AssistantChatVM").w(
                "tts_diag finish SKIP no_lang rawLen=${streamTtsRaw.length} sent=$streamTtsSentCharCount — 无 meta.contentLanguageCode 则不会有 TTS",
            )
            return
        }
        // Flushes first because flush ignores the finished flag, so the tail text reaches the
        // client before finishTurn.
        flushStreamTextToAutoTts()
        streamTtsFinished = true
        rebindStreamPcmCaptureIfNeeded()
        markTtsPreparingIfNeeded()
        getAutoStreamTtsClient().finishTurn()
        Timber.tag("AssistantChatVM").i(
            "tts_diag finish→client key=$streamTtsAssistantKey lang=$streamTtsLang sent=$streamTtsSentCharCount rawLen=${streamTtsRaw.length}",
        )
    }

}
