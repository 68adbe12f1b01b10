/*
 * Adds deduction records to a lazy list, each drawn as a full-width glass card holding one row.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface

// One glass card per deduction record, no item key and the default content type.
internal fun LazyListScope.deductionRecordItems(items: List<TimeDeductionRecord>) {
    items(items) { record ->
        LiquidGlassSurface(modifier = Modifier.fillMaxWidth()) {
            /**
             * Padding sits on the row inside the surface, so the card keeps full width and the
             * 16dp inset stays inside the glass.
             */
            DeductionRecordRow(record, Modifier.padding(16.dp))
        }
    }
}
