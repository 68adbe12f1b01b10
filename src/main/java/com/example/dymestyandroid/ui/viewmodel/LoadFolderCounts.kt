/*
 * Delegates to the repository's countAllFolders, returning String keys mapped to Int counts.
 */
package com.example.dymestyandroid.ui.viewmodel

suspend fun loadFolderCounts(
    model: RecordTabViewModel,
    uid: Int,
): Map<String, Int> = model.repo.countAllFolders(uid)
