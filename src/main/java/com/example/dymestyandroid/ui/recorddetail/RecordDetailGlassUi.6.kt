/*
 * Shows a full-width glass status strip that pairs a small spinner with caller-supplied text.
 * Callers hide it by passing blank text.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.state.InlineLoading
import com.example.dymestyandroid.ui.theme.textPrimary

// Glass banner with a spinner and a single-line status text; shows nothing for blank text.
@Composable
fun DetailGlassStatusBanner(
    text: String,
    modifier: Modifier = Modifier
) {
    // Whitespace-only text such as "  " also counts as blank, so the banner takes no layout space
    // at all.
    if (text.isBlank()) return
    // The caller's modifier comes first in the chain, with full width added after it.
    LiquidGlassSurface(
        modifier.fillMaxWidth(),
        14.dp
    ) {
        // The row starts from a fresh Modifier rather than the caller's, so the caller's modifiers
        // are applied once, on the surface only.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The box size and the drawn size are both 16.dp, so they stay matched.
            InlineLoading(
                modifier = Modifier.size(16.dp),
                size = 16.dp,
                color = Color(0xFF7B818A),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(10.dp))
            // A single line with ellipsis keeps the banner's height fixed however long the status
            // text is.
            Text(
                text = text,
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
