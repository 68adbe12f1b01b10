/*
 * Renders the deduction record at a given list index as a full-width card with 12dp rounded
 * corners, the theme's card background and zero elevation. It hands the row contents to
 * DeductionRecordRow with 16dp padding.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.cardBackground

private class DeductionRecordItemLambda(
    private val items: List<TimeDeductionRecord>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items are indexed directly, so an index outside 0 until items.size throws.
        val record = items[index]
        // With zero elevation the card stays flat, so only its background colour sets it apart.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = cardBackground
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            DeductionRecordRow(
                record = record,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}
