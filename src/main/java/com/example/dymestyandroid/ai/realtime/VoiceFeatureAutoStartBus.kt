/*
 * Holds at most one pending auto-start request, for either recording or translation. Arming one
 * kind clears the other and stamps the signal with a new timestamp so collectors wake up. Each
 * pending request is then claimed once through the consume methods.
 */
package com.example.dymestyandroid.ai.realtime

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VoiceFeatureAutoStartBus {
    private val pendingRecording = AtomicBoolean(false)
    private val pendingTranslation = AtomicReference<TranslationRequest?>(null)
    private val _signal = MutableStateFlow(0L)
    val signal: StateFlow<Long> = _signal.asStateFlow()

    data class TranslationRequest(
        val sourceLanguage: String?,
        val targetLanguage: String?,
        val micGuardHandoffToken: Long? = null
    )

    fun armRecording() {
        pendingRecording.set(true)
        pendingTranslation.set(null)
        // The value is wall-clock milliseconds. If two arms happen in the same millisecond, the
        // value does not change, so the StateFlow emits nothing new for the second arm.
        _signal.value = System.currentTimeMillis()
        VoiceRtcDiag.i(
            VoiceRtcDiag.TAG_ACTION,
            "autoStart arm recording signal=${_signal.value}"
        )
    }

    fun armTranslation(
        sourceLanguage: String?,
        targetLanguage: String?,
        micGuardHandoffToken: Long? = null
    ) {
        // Blank or whitespace-only names become null, so "  " and null are treated the same.
        val src = sourceLanguage?.trim()?.takeIf { it.isNotEmpty() }
        val tgt = targetLanguage?.trim()?.takeIf { it.isNotEmpty() }
        pendingTranslation.set(TranslationRequest(src, tgt, micGuardHandoffToken))
        pendingRecording.set(false)
        _signal.value = System.currentTimeMillis()
        VoiceRtcDiag.i(
            VoiceRtcDiag.TAG_ACTION,
            "autoStart arm translation signal=${_signal.value} src=$sourceLanguage tgt=$targetLanguage micGuardHandoff=${micGuardHandoffToken != null}"
        )
    }

    /**
     * getAndSet makes the claim atomic: among concurrent callers, only one sees true.
     */
    fun consumeRecording(): Boolean = pendingRecording.getAndSet(false)

    /**
     * Reads the flag without clearing it, unlike consumeRecording.
     */
    fun isRecordingPending(): Boolean = pendingRecording.get()

    /**
     * Returns the request and clears it in one atomic step, so a second call gets null until the
     * next armTranslation.
     */
    fun consumeTranslation(): TranslationRequest? = pendingTranslation.getAndSet(null)
}
