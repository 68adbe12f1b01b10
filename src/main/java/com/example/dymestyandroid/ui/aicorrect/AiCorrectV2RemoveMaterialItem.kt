/*
 * Draws one reference material as a bordered white card, with its first value as a bold heading,
 * its second as smaller body text and a cancel-labelled action. The index both selects the pair
 * from ui.referenceMaterials and is passed back to onRemoveMaterial, so the caller must supply an
 * index that is valid for that same list. An index at or beyond the list size throws from the
 * lookup.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

internal class AiCorrectV2RemoveMaterialItem(
    private val ui: AiCorrectV2UiState,
    private val onRemoveMaterial: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pair = ui.referenceMaterials[index]
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(pair.first, color = OnSurface, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(pair.second, color = OnSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.common_cancel),
                color = Danger,
                fontSize = 13.sp,
                modifier = Modifier.clickable { onRemoveMaterial(index) },
            )
        }
    }
}
