/*
 * Delivers the translated text of an opposite-side flush into the self-side list once the work
 * finishes. Three guards run in order: the language version must be unchanged since the work
 * started, the pending top entry must not already be final, and the text must be non-blank. Only
 * when all pass is the bottom list written and scrolled.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class DualScreenFlushOppEphemeralToFinal(
    private val langVersion: Long,
    private val topEntries: SnapshotStateList<DualTranslationEntry>,
    private val translatedText: String,
    private val bottomEntries: SnapshotStateList<DualTranslationEntry>,
    private val currentSelfLang: String,
    private val pending: Ref.ObjectRef<DualTranslationEntry>,
    private val languageVersion: MutableState<Long>,
    private val scope: CoroutineScope,
    private val topListScrollState: LazyListState,
    private val bottomListScrollState: ScrollState,
) {
    suspend operator fun invoke() {
        // Example: work started at langVersion 3, the user switches language so the version reads
        // 4, and the result is logged and dropped.
        if (readLanguageVersion(languageVersion) != langVersion) {
            Timber.tag("DualScreen")
                .d("⚠️ 对方flush翻译完成时语言已切换，丢弃翻译结果 (langVersion: $langVersion -> ${readLanguageVersion(languageVersion)})")
            return
        }
        val pendingId = pending.element.id
        // A final top entry with the pending id returns silently, with no log and no write.
        if (topEntries.any { it.id == pendingId && it.isFinal }) return
        if (translatedText.isNotBlank()) {
            Timber.tag("DualScreen").d("✅ 对方flush翻译完成(pending): '$translatedText' -> upsert 己方列表")
            // pendingId is passed as the entry id, tying the bottom bubble to the pending top
            // entry.
            dualUpsertTranslationEntry(
                bottomEntries,
                translatedText,
                currentSelfLang,
                1,
                null,
                false,
                pendingId,
            )
            // Scrolling follows the write only; an empty result leaves both lists and their scroll
            // positions untouched.
            scrollToTranslatedBubble(scope, topListScrollState, bottomListScrollState, false, "opp_flush_translate")
        } else {
            Timber.tag("DualScreen").d("⚠️ 对方flush翻译返回空结果")
        }
    }
}
