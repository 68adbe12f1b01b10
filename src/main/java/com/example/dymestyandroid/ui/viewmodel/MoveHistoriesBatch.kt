/*
 * Sends one move request per id to a single target folder through parallelMapWithLimit and returns
 * the MoveResult list.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.utils.CoroutineBatchUtils

internal class MoveHistoriesBatch(
        private val ids: List<Long>,
        private val model: TranslationFolderRecordingsViewModel,
        private val targetFolderId: Long?
) {
        suspend operator fun invoke(): List<MoveResult> {
                // One call object serves every id.
                val call = MoveHistoryCall(model, targetFolderId)
                return CoroutineBatchUtils.parallelMapWithLimit(ids) { id -> call(id) }
        }
}
