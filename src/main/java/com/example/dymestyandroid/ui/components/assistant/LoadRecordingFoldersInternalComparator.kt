/*
 * Orders folders by server creation time, earliest first. Example: times 5, null and 3 sort as 3,
 * then 5, then the folder with null.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.data.recordings.FolderEntity

private class LoadRecordingFoldersInternalComparator : Comparator<FolderEntity> {
    override fun compare(a: FolderEntity, b: FolderEntity): Int {
        // Folders without a server creation time sort last.
        val ka = a.serverCreatedAt ?: Long.MAX_VALUE
        val kb = b.serverCreatedAt ?: Long.MAX_VALUE
        return compareValues(ka, kb)
    }
}
