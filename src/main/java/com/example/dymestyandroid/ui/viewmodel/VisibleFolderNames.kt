/*
 * Returns a user's folder names without the excluded folder or any trash name, repeats collapsed
 * to their first occurrence.
 */
package com.example.dymestyandroid.ui.viewmodel

private suspend fun FolderRecordingsViewModel.visibleFolderNames(
    uid: Int,
    excludeFolder: String,
    trashNames: Set<String>
): List<String> {
    val list = repo.listFolders(uid)
    return list.map { it.name }.filter { it != excludeFolder && !trashNames.contains(it) }.distinct()
}
