/*
 * Writes a timed-out translation as a final bubble on the list opposite the speaker, then scrolls
 * to that bubble and speaks it aloud. It changes nothing if the language version moved since the
 * request began, if a matching bubble is already final, or if the text is blank.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * v2 超时未写入译文时的降级：把译文以 final 写入对应一侧的气泡，滚动到该气泡并自动朗读。
 * 语言版本已变化或已有 final 译文时不做任何处理。
 */
internal suspend fun runTranslationFallback(
    langVersionAtStart: Long,
    existingEntries: SnapshotStateList<DualTranslationEntry>,
    tr: String,
    key: String,
    isOpponent: Boolean,
    bottomEntries: SnapshotStateList<DualTranslationEntry>,
    topEntries: SnapshotStateList<DualTranslationEntry>,
    streamIndex: Int?,
    segmentId: String?,
    sourceId: String,
    autoSpeakFinalTranslationRef: Array<(DualTranslationEntry, Boolean) -> Unit>,
    languageVersion: MutableState<Long>,
    selfLang: MutableState<String>,
    oppLang: MutableState<String>,
    scope: CoroutineScope,
    topListScrollState: LazyListState,
    bottomListScrollState: ScrollState
) {
    // A language switch after the request began makes this translation stale.
    if (languageVersion.value != langVersionAtStart) return
    // 从后往前找已有气泡：id 为 translation:{sourceId}，或 segmentId+streamIndex 相同
    val idx = existingEntries.indexOfLast { e ->
        e.id == "translation:$sourceId" ||
            (segmentId != null && e.segmentId == segmentId &&
                e.streamIndex == streamIndex)
    }
    // indexOfLast gives -1 when nothing matches, so only a matching final bubble stops the
    // fallback.
    if (idx >= 0 && existingEntries[idx].isFinal) return
    if (tr.isBlank()) {
        Timber.tag("DualScreen").d("⚠️ [v2超时降级] 翻译为空 key=$key")
        return
    }
    // Opponent speech goes to the bottom list in self's language, and own speech goes to the top
    // list in the opponent's language.
    val tier = if (isOpponent) bottomEntries else topEntries
    val displayLang = if (isOpponent) selfLang.value else oppLang.value
    val fbEntry = dualUpsertTranslationEntry(
        tier, tr, displayLang, streamIndex,
        segmentId = segmentId,
        isFinal = true,
        sourceId = sourceId
    ) ?: return
    dualScreenContentScrollToTranslatedBubble(
        scope, topListScrollState, bottomListScrollState, !isOpponent,
        if (isOpponent) "opp_final_timeout_fallback" else "self_final_timeout_fallback"
    )
    // The callback is read from slot zero at call time, so whatever lambda is stored there then is
    // the one used.
    autoSpeakFinalTranslationRef[0](fbEntry, isOpponent)
}
