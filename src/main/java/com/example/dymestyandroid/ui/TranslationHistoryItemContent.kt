/*
 * Draws one history row, picked by index, titled with a shortened file name; tap and download both
 * call onClickItem.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.dymestyandroid.api.TranslationHistoryItemDto

class TranslationHistoryItemContent(
    private val items: List<TranslationHistoryItemDto>,
    private val onClickItem: (TranslationHistoryItemDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val rawKey = item.fileName
        // For example, "a.b.mp3" becomes "a.b"; ".mp3" would leave a blank, so the full name is
        // kept, and a null name stays null.
        val snippet = rawKey
            ?.substringBeforeLast('.')
            ?.takeIf { it.isNotBlank() }
            ?: rawKey
        TranslationHistoryRow(
            item = item.copy(fileName = snippet),
            isSelected = false,
            showSelector = false,
            onClick = { onClickItem(item) },
            onLongPress = {},
        )
    }
}
