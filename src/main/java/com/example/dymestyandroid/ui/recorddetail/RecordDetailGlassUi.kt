/*
 * Draws a pill-shaped segmented tab bar on a glass surface, with a white highlight that springs
 * sideways under the selected tab and equal-width clickable cells on top of it. The caller owns
 * the selection. A tap only reports its index through onSelect, and the highlight moves only when
 * the caller passes a new selectedIndex back.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.TextPrimary

private val DetailPlayerTimeColor = Color(0xFF8C929A)
private val DetailPlayerSpeedColor = Color(0xFF5D5FEF)
private val DetailSegmentInactiveText = Color(0xFF6B7280)
private val DetailChromeFadeHeight = 28.dp

@Composable
fun DetailGlassSegmentedTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp
) {
    // An empty list draws nothing. This also protects the code below, because coerceIn(0, -1)
    // would throw and dividing by tabs.size would divide by zero.
    if (tabs.isEmpty()) return

    // Out-of-range indices clamp to the nearest tab. With three tabs, 5 highlights index 2 and -1
    // highlights index 0.
    val safeSelected = selectedIndex.coerceIn(0, tabs.lastIndex)
    // This inset sits between the glass edge and both the highlight and the cells. It is taken off
    // height twice for the inner corner radius, so the inner pills stay fully round.
    val outerPadding = 3.dp

    LiquidGlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        cornerRadius = height / 2
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(outerPadding)
        ) {
            // maxWidth is measured inside the padding. A 300dp inner width with three tabs gives
            // 100dp per tab, the same width the Row's 1f weights give each cell, so the highlight
            // and the cells line up.
            val tabWidth = maxWidth / tabs.size
            // For index 2 in that example the target is 200dp. If the selection changes again
            // mid-flight, the spring retargets from its current position.
            val indicatorOffset by animateDpAsState(
                targetValue = tabWidth * safeSelected,
                animationSpec = spring(dampingRatio = 0.84f, stiffness = 420f),
                label = "detailSegmentIndicator"
            )

            // Sliding highlight behind the selected tab
            Box(
                modifier = Modifier
                    .offset(x = indicatorOffset)
                    .width(tabWidth)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape((height - outerPadding * 2) / 2))
                    .background(Color.White.copy(alpha = 0.94f))
            )

            // The Row comes after the highlight Box, so the titles draw above the highlight.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                tabs.forEachIndexed { index, title ->
                    val selected = index == safeSelected
                    // Each tab keeps its own interaction source across recompositions. Passing
                    // indication null removes the ripple, leaving the sliding highlight as the
                    // only tap feedback.
                    val interactionSource = remember { MutableInteractionSource() }
                    // The click lambda is rebuilt only when onSelect or index changes.
                    val onClick = remember(onSelect, index) { { onSelect(index) } }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape((height - outerPadding * 2) / 2))
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = onClick
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Titles stay on one line and end in an ellipsis, so narrow cells never
                        // wrap past the fixed bar height.
                        Text(
                            text = title,
                            color = if (selected) TextPrimary else DetailSegmentInactiveText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
