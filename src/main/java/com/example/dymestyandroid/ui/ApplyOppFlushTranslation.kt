/*
 * Applies a finished translation of a pending Opp entry to the bottom list, but only while it is
 * still valid. The language version captured when the request started must equal the current one,
 * and the top list must not yet hold a final entry with the pending id. Blank results are logged
 * and dropped; otherwise the bottom list is upserted and the view scrolls.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import timber.log.Timber

internal suspend fun applyOppFlushTranslation(
    langVersion: Long, topEntries: SnapshotStateList<DualTranslationEntry>, translatedText: String, bottomEntries: SnapshotStateList<DualTranslationEntry>, currentSelfLang: String, pending: Ref.ObjectRef<DualTranslationEntry>, languageVersion: MutableState<Long>, scope: CoroutineScope, topListScrollState: LazyListState, bottomListScrollState: ScrollState
    ) {

        // ✅ 对方上屏检查语言版本
        if (languageVersion.value != langVersion) {
            Timber.tag("DualScreen")
                .d("⚠️ 对方flush翻译完成时语言已切换，丢弃翻译结果 (langVersion: $langVersion -> ${languageVersion.value})")
            return
        }

        // For example, if the pending id is "a" and topEntries already has a final "a", the
        // function returns here and bottomEntries is left untouched.
        val alreadyFinalInOpp = topEntries.any { it.id == pending.element.id && it.isFinal }
        if (alreadyFinalInOpp) {
            return
        }

        if (translatedText.isNotBlank()) {
            Timber.tag("DualScreen").d("✅ 对方flush翻译完成(pending): '$translatedText' -> upsert 己方列表")
            // The pending entry's id is passed as the key, linking this bottom bubble to the top
            // entry it translates.
            dualUpsertTranslationEntry(
                bottomEntries,
                translatedText,
                currentSelfLang,
                1,
                null,
                false,
                pending.element.id,
            )
            dualScreenContentScrollToTranslatedBubble(
                scope,
                topListScrollState,
                bottomListScrollState,
                false,
                "opp_flush_translate"
            )
        } else {
            Timber.tag("DualScreen").d("⚠️ 对方flush翻译返回空结果")
        }
    }
