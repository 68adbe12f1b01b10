/*
 * Reads one assistant chat bubble aloud. speakAssistantBubble checks the text and TTS
 * availability, marks the bubble as preparing, then resolves a language in a coroutine through
 * resolveBubbleTtsLanguage. With a language, it either replays a cached file for that message,
 * text and language, or streams the full text and asks for capture under a matching cache key. The
 * two stream fields record which bubble and language the current read-aloud uses, and problems
 * reach the user as effects on a shared flow.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.assistant.AssistantVoiceLocaleCatalog
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.storage.AssistantTtsPcmCache
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.utils.AutoStreamTtsPlayback
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = application.applicationContext

    /**
     * With default settings there is no replay, so an effect emitted while nothing collects is
     * dropped.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>()

    /** Language used for the current single-bubble read-aloud (matches PCM cache locale). */
    private var streamTtsLang: String? = null

    /** [ChatBubbleUi.stableKey] for the bubble currently using read-aloud. */
    private var streamTtsAssistantKey: String? = null

    private fun speakAssistantBubble(bubble: ChatBubbleUi) {
        val text = bubble.content
        if (text.isBlank()) {
            Timber.tag("AssistantChatVM").i("tts_skip reason=blank_text key=%s", bubble.stableKey)
            return
        }
        // Both flags are set, so a refusal here is logged and also reported to the user.
        if (!canSpeakAssistantTts(logSkip = true, notifyUser = true)) {
            return
        }
        // Set synchronously, before the coroutine starts, so the key is already recorded while the
        // language is still being resolved.
        streamTtsAssistantKey = bubble.stableKey
        publishTtsKeys(preparing = bubble.stableKey, playing = null)
        viewModelScope.launch {
            val lang = resolveBubbleTtsLanguage(bubble)
            // Clears the preparing key on this path so the bubble is not left marked as preparing.
            if (lang.isNullOrBlank()) {
                Timber.tag("AssistantChatVM").i("tts_skip reason=no_host_language key=%s", bubble.stableKey)
                publishTtsKeys(preparing = null, playing = null)
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_tts_no_language_message))
                return@launch
            }
            streamTtsLang = lang
            // The lookup depends on message id, text and language together, so changed text or
            // another language misses the cache.
            val cached = AssistantTtsPcmCache.absolutePathIfExists(appCtx, bubble.messageId, text, lang)
            if (cached != null) {
                Timber.tag("AssistantChatVM").i(
                    "tts_speak_bubble hit key=%s mid=%s len=%d lang=%s",
                    bubble.stableKey,
                    bubble.messageId,
                    text.length,
                    lang,
                )
                getAutoStreamTtsClient().playCachedWav(cached)
                return@launch
            }
            // Built from the same three values as the lookup above, so a later request with
            // identical inputs can find what this playback captures.
            val captureKey = AssistantTtsPcmCache.cacheKey(bubble.messageId, text, lang)
            Timber.tag("AssistantChatVM").i(
                "tts_speak_bubble miss key=%s mid=%s len=%d lang=%s capture=%s",
                bubble.stableKey,
                bubble.messageId,
                text.length,
                lang,
                captureKey,
            )
            // A language the catalog cannot map to an id still plays, and the result is passed
            // along as captureCacheSupported.
            val captureSupported = AssistantVoiceLocaleCatalog.languageIdFromContentCode(lang) != null
            AutoStreamTtsPlayback.speakFullText(
                client = getAutoStreamTtsClient(),
                text = text,
                captureLanguageCode = lang,
                captureCacheKey = captureKey,
                captureCacheSupported = captureSupported,
            )
        }
    }

    /**
     * Bubble TTS language first, then the content language (mapped through voice locale overrides),
     * then the saved translation target, then the saved recording language.
     */
    private suspend fun resolveBubbleTtsLanguage(bubble: ChatBubbleUi): String? {
        // An explicit bubble TTS language wins even when a content language is also set.
        bubble.ttsLanguageCode?.takeIf { it.isNotBlank() }?.let { return it }
        val raw = bubble.contentLanguageCode?.takeIf { it.isNotBlank() }
        if (raw != null) {
            val overrides = AssistantPrefs.getVoiceLocaleOverrides(appCtx)
            // When no locale resolves, the raw code is used as is. For example, content "xx" with
            // no matching override or catalog entry returns "xx".
            return AssistantVoiceLocaleCatalog.resolveTtsLocaleForContent(raw, overrides) ?: raw
        }
        // Blank saved values count as missing, so the chain moves on. It returns null only when
        // both are absent, which leads to the no-language toast.
        return LanguagePrefs.getSavedTranslationToLanguage(appCtx).takeIf { !it.isNullOrBlank() }
            ?: LanguagePrefs.getSavedRecordingLanguage(appCtx).takeIf { !it.isNullOrBlank() }
    }
}
