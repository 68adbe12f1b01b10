/*
 * Orders translation history rows by descending id, because the arguments to compareValues are
 * swapped.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.api.TranslationHistoryItemDto

private class DedupeTranslationRowsComparator : Comparator<TranslationHistoryItemDto> {
    override fun compare(a: TranslationHistoryItemDto, b: TranslationHistoryItemDto): Int =
        compareValues(b.id, a.id)
}
