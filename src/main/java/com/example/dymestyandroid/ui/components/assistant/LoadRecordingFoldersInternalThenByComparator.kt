/*
 * Wraps another folder comparator and breaks its ties by name, lowercased in the default locale,
 * so tied folders "Beta" and "alpha" order alpha first.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.data.recordings.FolderEntity

import java.util.Locale

private class LoadRecordingFoldersInternalThenByComparator(
    private val thenBy: Comparator<FolderEntity>,
) : Comparator<FolderEntity> {
    override fun compare(a: FolderEntity, b: FolderEntity): Int {
        val c = thenBy.compare(a, b)
        if (c != 0) return c
        return compareValues(a.name.lowercase(Locale.getDefault()), b.name.lowercase(Locale.getDefault()))
    }
}
