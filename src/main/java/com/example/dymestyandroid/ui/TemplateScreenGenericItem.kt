/*
 * Draws the General section as a header, a gap and a two-column lazy grid of template cards, with
 * the grid's height growing with the item count up to a cap. Selection lives in two MutableState
 * objects passed in by the caller. A card is highlighted only when the section state is General
 * and the index state equals its position. Clicking a card writes both states, which recomposes
 * everything that reads them.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.api.Template

internal class TemplateScreenGenericItem(
    private val context: Context,
    private val genericItems: List<Template>,
    private val selectedSectionState: MutableState<Section>,
    private val selectedIndexState: MutableState<Int?>
) {
    /**
     * This is an extension on LazyItemScope, so it runs as the content of a lazy list item. The
     * grid inside needs the bounded height set below.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader(context.getString(Section.General.titleResId))
            Spacer(modifier = Modifier.height(8.dp))
            // Two columns: about 140dp per row of two items, capped at 600dp
            val gridHeight = 140.dp * (genericItems.size + 1) / 2
            val gridMaxHeight = gridHeight.coerceAtMost(600.dp)
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 0.dp, max = gridMaxHeight),
                contentPadding = PaddingValues(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                itemsIndexed(genericItems) { index, template ->
                    val isSelected =
                        selectedSectionState.value == Section.General &&
                            selectedIndexState.value == index
                    TemplateCard(
                        template = template,
                        isAddButton = false,
                        selected = isSelected,
                        width = Dp.Unspecified,
                        height = 120.dp,
                        showDashed = false,
                        onClick = remember(index) {
                            {
                                selectedSectionState.value = Section.General
                                selectedIndexState.value = index
                            }
                        }
                    )
                }
            }
        }
    }
}
