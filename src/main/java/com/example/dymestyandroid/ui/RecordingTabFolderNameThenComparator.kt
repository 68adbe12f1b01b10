/*
 * Wraps another comparator and breaks its ties using lowercase folder names in the default locale.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.FolderEntity

import java.util.Locale

import kotlin.comparisons.compareValues

/** Falls back to case-insensitive folder name order when [thenBy] ties. */
internal class RecordingTabFolderNameThenComparator(
    private val thenBy: Comparator<FolderEntity>,
) : Comparator<FolderEntity> {
    override fun compare(a: FolderEntity, b: FolderEntity): Int {
        val primary = thenBy.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // Example: if thenBy returns 0 for "Beta" and "alpha", comparing "beta" with "alpha"
            // puts "alpha" first.
            compareValues(
                a.name.lowercase(Locale.getDefault()),
                b.name.lowercase(Locale.getDefault()),
            )
        }
    }
}
