/*
 * Shows a tap-to-dismiss option menu inside a GlassOverlay, placed just below an anchor whose
 * window position and size the caller passes in. The full-screen scrim writes its own window
 * origin into local state. The menu offset is the anchor position minus that origin, so both
 * values are in the same coordinate space. Choosing a row reports its index through onSelect,
 * while tapping outside or pressing back calls onDismiss. The composable keeps no open or closed
 * state, so hiding it after either callback is left to the caller.
 */
package com.example.dymestyandroid.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.GlassOverlay
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.utils.UiUtil

// Glass dropdown overlay that draws an option list anchored under a field.
@Composable
private fun FeedbackGlassDropdownOverlay(
    anchorPos: IntOffset,
    anchorSize: IntSize,
    options: List<String>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // The menu is as wide as the anchor in dp but never narrower than 180.dp, so a 120dp field
    // still gets a 180dp menu.
    val width = with(density) { anchorSize.width.toDp() }.coerceAtLeast(180.dp)
    // This is the gap between the anchor's bottom edge and the menu, rounded to whole pixels
    // because the offset below uses IntOffset.
    val gapPx = with(density) { 6.dp.roundToPx() }
    GlassOverlay { _ ->
        BackHandler(enabled = true, onBack = onDismiss)
        // It starts at zero, so the first frame places the menu as if the scrim sat at the window
        // origin. When the real origin is written, the state change recomposes and the offset is
        // corrected.
        var parentOffset by remember { mutableStateOf(IntOffset.Zero) }
        with(UiUtil) {
            // Full-screen scrim: records its window position and dismisses on tap.
            val scrimMod = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coords ->
                    val p = coords.positionInWindow()
                    // Float window coordinates are truncated to ints to match the integer space of
                    // anchorPos.
                    parentOffset = IntOffset(p.x.toInt(), p.y.toInt())
                }
            Box(
                modifier = scrimMod.noRippleClick(onClick = onDismiss),
                contentAlignment = Alignment.TopStart,
            ) {
                // Converts the anchor's window coordinates into the scrim's local space; with the
                // scrim at window x=0, an anchor at x=40 stays at 40.
                val localX = anchorPos.x - parentOffset.x
                // Example: anchor y=200, scrim y=24, anchor height 56, gap 6 gives 200 - 24 + 56 +
                // 6 = 238px, just under the field.
                val localY = anchorPos.y - parentOffset.y + anchorSize.height + gapPx
                // Height is capped at 260.dp, and longer lists scroll inside the Column through
                // verticalScroll.
                val menuMod = Modifier
                    .offset { IntOffset(localX, localY) }
                    .width(width)
                    .heightIn(max = 260.dp)
                LiquidGlassSurface(
                    // Swallows taps on the menu so they don't reach the scrim.
                    modifier = menuMod.noRippleClick(onClick = { }),
                    cornerRadius = 16.dp,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each row reports its position rather than its text, so rows with
                        // duplicate labels still map to different indices.
                        options.forEachIndexed { idx, opt ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(idx) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = opt,
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                )
                            }
                            // Dividers go only between rows: an empty list draws nothing, and a
                            // single option has no divider.
                            if (idx < options.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = pageContentHorizontalPadding),
                                    thickness = 0.5f.dp,
                                    color = dividerColor.copy(alpha = 0.45f),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
