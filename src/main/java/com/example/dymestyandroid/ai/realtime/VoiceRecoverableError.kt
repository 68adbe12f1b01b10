/*
 * Immutable voice error record keyed by i18nKey, defaulting to Retry recovery with no text
 * fallback.
 */
package com.example.dymestyandroid.ai.realtime

data class VoiceRecoverableError(
    val i18nKey: String,
    val stage: String? = null,
    val requestId: String? = null,
    val recovery: VoiceErrorRecovery = VoiceErrorRecovery.Retry,
    val textFallback: Boolean = false
)
