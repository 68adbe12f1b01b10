/*
 * Orders translation history items by descending id: compareValues gets right before left, so
 * larger ids sort first.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import kotlin.comparisons.compareValues

class DedupeByIdDescendingComparator : Comparator<TranslationHistoryItemDto> {
    override fun compare(left: TranslationHistoryItemDto, right: TranslationHistoryItemDto): Int =
        compareValues(right.id, left.id)
}
