/*
 * Sorts folders ascending by the latest creation time looked up under each folder's name.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.FolderEntity

import kotlin.comparisons.compareValues

/** Orders folders by their latest creation time; folders without one go last. */
internal class RecordingTabFolderNameComparator(
    private val folderLatestCreatedAt: Map<String, Long>,
) : Comparator<FolderEntity> {
    override fun compare(a: FolderEntity, b: FolderEntity): Int {
        // A missing name maps to Long.MAX_VALUE, so {a: 100} sorts a before an unknown b, and two
        // unknown folders compare equal.
        val latestA = folderLatestCreatedAt[a.name] ?: Long.MAX_VALUE
        val latestB = folderLatestCreatedAt[b.name] ?: Long.MAX_VALUE
        return compareValues(latestA, latestB)
    }
}
