/*
 * Converts each emitted list of FolderCountRow into a name-to-count map and forwards it
 * downstream; a repeated name keeps the last row's count.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.flow.FlowCollector

internal class CountAllFoldersCollector<T>(
    private val unsafeFlow: FlowCollector<Map<String, Int>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as List<FolderCountRow>).also { list ->
            val map = list.associate { row -> row.name to row.cnt }
            unsafeFlow.emit(map)
        }
    }
}
