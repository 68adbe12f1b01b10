package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderDto

// Sorts the folder named "Default" (case-insensitive) before all others.
class DefaultFolderFirstComparator : Comparator<TranslationFolderDto> {
    /**
     * Negated so "Default" maps to false, which sorts before true; other pairs tie at 0.
     */
    override fun compare(a: TranslationFolderDto, b: TranslationFolderDto): Int =
        compareValues(
            !a.folderName.equals("Default", ignoreCase = true),
            !b.folderName.equals("Default", ignoreCase = true)
        )
}
