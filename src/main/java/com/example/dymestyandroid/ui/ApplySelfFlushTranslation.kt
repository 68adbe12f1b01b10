/*
 * Applies a finished translation of a pending Self entry to the top list, mirroring the Opp path
 * with the lists swapped. It discards the result if the language version changed since the request
 * or if the bottom list already holds a final entry with the pending id. A blank result is only
 * logged; otherwise the top list is upserted under that id and the view scrolls.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import timber.log.Timber

internal suspend fun applySelfFlushTranslation(
    langVersion: Long, bottomEntries: SnapshotStateList<DualTranslationEntry>, translatedText: String, topEntries: SnapshotStateList<DualTranslationEntry>, currentOppLang: String, pending: Ref.ObjectRef<DualTranslationEntry>, languageVersion: MutableState<Long>, scope: CoroutineScope, topListScrollState: LazyListState, bottomListScrollState: ScrollState
    ) {
        // ✅ 己方上屏检查语言版本
        if (languageVersion.value != langVersion) {
            Timber.tag("DualScreen")
                .d("⚠️ 己方flush翻译完成时语言已切换，丢弃翻译结果 (langVersion: $langVersion -> ${languageVersion.value})")
            return
        }

        // Here finality is checked in bottomEntries, the source side. For example, a final entry
        // with the pending id there means no top bubble is written.
        val alreadyFinalInSelf = bottomEntries.any { it.id == pending.element.id && it.isFinal }
        if (alreadyFinalInSelf) {
            return
        }

        if (translatedText.isNotBlank()) {
            Timber.Forest.tag("DualScreen").d("✅ 己方flush翻译完成(pending): '$translatedText' -> upsert 对方列表")
            // This call passes 2 where the Opp path passes 1, and it passes true to the scroll
            // helper where the Opp path passes false.
            dualUpsertTranslationEntry(
                topEntries,
                translatedText,
                currentOppLang,
                2,
                null,
                false,
                pending.element.id,
            )
            dualScreenContentScrollToTranslatedBubble(
                scope,
                topListScrollState,
                bottomListScrollState,
                true,
                "self_flush_translate"
            )
        } else {
            Timber.tag("DualScreen").d("⚠️ 己方flush翻译返回空结果")
        }
    }
