/*
 * Draws one template card per grid index and highlights it when the shared section and index
 * states both point to it. A click writes both states, so every card recomposes against the new
 * selection.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.api.Template

/**
 * 模板网格 [androidx.compose.foundation.lazy.grid.itemsIndexed] 的单项内容：绘制模板卡片，点击后选中该模板。
 */
internal class ItemContentLambda(
    private val items: List<Template>,
    private val selectedSectionDelegate: MutableState<Section>,
    private val selectedIndexDelegate: MutableState<Int?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, idx: Int) {
        val model = items[idx]
        val section = selectedSectionDelegate.value
        val selIdx = selectedIndexDelegate.value
        // Both must match. If index 3 is selected under another section, card 3 here is not
        // highlighted.
        val isTemplateSelected = section == Section.General && selIdx == idx
        // 点击回调只随下标重建
        val onClick = remember(idx) {
            {
                // The section is set together with the index, so a selection held by another
                // section is replaced by this General one.
                selectedSectionDelegate.value = Section.General
                selectedIndexDelegate.value = idx
            }
        }
        TemplateCard(
            model,
            false,
            isTemplateSelected,
            Dp.Unspecified,
            120.dp,
            false,
            onClick = onClick,
        )
    }
}
