/*
 * Renders one subscription record inside a glass surface's box scope by drawing its row with fixed
 * inner padding.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SubscriptionRecordSurfaceContent(
    private val rec: SubscriptionRecord,
) {
    @Composable
    operator fun invoke(liquidGlassSurface: BoxScope) {
        // The row gets 16 dp of padding on every side.
        SubscriptionRecordRow(rec, Modifier.padding(16.dp))
    }
}
