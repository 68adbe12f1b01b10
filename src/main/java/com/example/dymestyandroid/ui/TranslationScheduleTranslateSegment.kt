/*
 * Handles one translated segment: a blank segment is ignored, and a segment from a session other
 * than the controller's current one is dropped. Otherwise the raw segment goes to scheduleSpeech
 * for TTS, and its normalized form is appended to the displayed translation in
 * translatedTextDelegate. Speech is scheduled before the text state changes, and both happen only
 * after the session check passes.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController

internal suspend fun translationScheduleTranslateSegment(
    translatedSegment: String, speechSessionId: Long, ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>, speechLanguage: String,
    speechKey: String, speechRateRef: java.util.concurrent.atomic.AtomicReference<Double>, isPlaybackMutedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    acceptTranslationTtsDelegate: androidx.compose.runtime.MutableState<Boolean>, context: android.content.Context,
    toLangDelegate: androidx.compose.runtime.MutableState<String>, ttsVoicePackDelegate: androidx.compose.runtime.State<com.example.dymestyandroid.api.TtsVoicesPackData?>,
    translatedTextDelegate: androidx.compose.runtime.MutableState<String>,
) {
                                // Blank or whitespace-only segments neither schedule speech nor
                                // change the displayed text.
                                if (!translatedSegment.isNullOrBlank()) {
                                    // 会话已切换时直接丢弃旧结果。
                                    if (speechSessionId != ttsController.sessionId) return
                                    // scheduleSpeech receives the unnormalized segment, while the
                                    // on-screen text below uses the normalized one.
                                    scheduleSpeech(
                                        ttsController = ttsController,
                                        speechRateRef = speechRateRef,
                                        isPlaybackMutedDelegate = isPlaybackMutedDelegate,
                                        acceptTranslationTtsDelegate = acceptTranslationTtsDelegate,
                                        context = context,
                                        toLangDelegate = toLangDelegate,
                                        ttsVoicePackDelegate = ttsVoicePackDelegate,
                                        sourceText = translatedSegment,
                                        sourceLanguage = speechLanguage,
                                        segmentKey = speechKey,
                                        speechSessionId = speechSessionId,
                                    )
                                    // 追加到已有译文，段与段之间以空格分隔。
                                    val segmentForSpeech = normalizeWsTextPreserveNewlines(translatedSegment)
                                    val current = translatedTextDelegate.value
                                    // Only spaces, tabs and ideographic spaces are trimmed, so
                                    // newlines survive. For example, current "Hi \t" plus segment
                                    // "there" gives "Hi there", and current "Hi\n" gives "Hi\n
                                    // there". Leading spaces of current are stripped too: "  Hi"
                                    // gives "Hi there". When current is blank, the segment
                                    // replaces it outright and drops whatever whitespace it held.
                                    val merged =
                                        if (current.isBlank()) segmentForSpeech
                                        else (current.trimEnd(' ', '\t', '\u3000') + " " + segmentForSpeech).trimStart(' ', '\t', '\u3000')
                                    translatedTextDelegate.value = merged
                                }
}
