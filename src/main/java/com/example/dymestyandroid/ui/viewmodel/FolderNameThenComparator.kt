/*
 * Adds a tiebreak to another comparator: folders that the previous comparator ranks as equal are
 * then ordered by name.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderDto

class FolderNameThenComparator(private val previous: Comparator<TranslationFolderDto>) :
    Comparator<TranslationFolderDto> {
    override fun compare(a: TranslationFolderDto, b: TranslationFolderDto): Int {
        val first = previous.compare(a, b)
        // String comparison is case-sensitive, so "Work" sorts before "archive" because uppercase
        // letters have lower code points.
        return if (first != 0) first else compareValues(a.folderName, b.folderName)
    }
}
