/*
 * Maps each emitted list of folder rows to name-to-count; a repeated name keeps its last count.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<FolderCountRow>>.countAllFoldersFlowMap(): Flow<Map<String, Int>> =
    this.map { rows -> rows.associate { it.name to it.cnt } }
