/*
 * Draws the record at a given list index by looking it up in items and wrapping it in a full-width
 * glass surface whose scope goes to the padded row content.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface

internal class SubscriptionRecordItemContent(
    private val items: List<SubscriptionRecord>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws IndexOutOfBoundsException.
        val rec = items[index]
        LiquidGlassSurface(Modifier.fillMaxWidth()) {
            SubscriptionRecordSurfaceContent(rec)(this)
        }
    }
}
