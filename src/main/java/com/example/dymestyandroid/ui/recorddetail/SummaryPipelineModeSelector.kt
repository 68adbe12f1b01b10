/*
 * A two-option segmented switch for choosing between the "direct" and "plan" summary modes. Taps
 * are reported through onModeChange, while the caller owns selectedMode. A white pill slides under
 * the chosen half with a spring animation, and a hint line below the switch changes text to match
 * the mode. Compact mode shrinks the height, fonts and spacing and stretches the switch to full
 * width; otherwise the switch is fixed at 172dp wide.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Keeps no state of its own, so the caller must feed the value from onModeChange back in as
 * selectedMode, or taps will not move the pill or change the hint.
 */
@Composable
fun SummaryPipelineModeSelector(
    selectedMode: String,
    onModeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val height = if (compact) 36.dp else 40.dp
    val cornerRadius = height / 2
    val inset = 3.dp
    // The pill's radius comes from the padded inner height, so the pill stays fully rounded: 40dp
    // minus two 3dp insets is 34dp, which gives a radius of 17dp (compact: 30dp, radius 15dp).
    val indicatorShape = RoundedCornerShape((height - inset * 2) / 2)
    val textSize = if (compact) 13.sp else 14.sp
    val hintSize = if (compact) 11.sp else 12.sp
    val hintSpacing = if (compact) 6.dp else 8.dp
    // Any value other than "direct", including an unknown string, puts the pill on the right half
    // and shows the expert hint, but then neither label gets the primary color.
    val isDirect = selectedMode == "direct"
    val selectorWidthModifier = if (compact) {
        Modifier.fillMaxWidth()
    } else {
        Modifier.width(172.dp)
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LiquidGlassSurface(
            modifier = selectorWidthModifier
                .height(height),
            cornerRadius
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(inset)) {
                // maxWidth is measured inside the 3dp padding, so at 172dp the inner width is
                // 166dp and the pill travels between 0dp and 83dp.
                val indicatorOffset by animateDpAsState(
                    targetValue = if (isDirect) 0.dp else maxWidth / 2,
                    animationSpec = spring(
                        dampingRatio = 0.84f,
                        stiffness = 420f
                    ),
                    label = "summaryModeIndicator"
                )
                // The pill is placed before the Row so the labels draw on top of it.
                Box(
                    modifier = Modifier
                        .offset(x = indicatorOffset)
                        .width(maxWidth / 2)
                        .fillMaxHeight()
                        .clip(indicatorShape)
                        .background(Color.White.copy(alpha = 0.95f))
                )
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The order of this list has to match the pill: the first entry fills the left
                    // half, which is where offset 0 puts the pill for "direct".
                    listOf(
                        "direct" to stringResource(R.string.summary_pipeline_mode_fast),
                        "plan" to stringResource(R.string.summary_pipeline_mode_expert)
                    ).forEach { (mode, label) ->
                        val isSelected = selectedMode == mode
                        // weight(1f) splits the row evenly, so each tap area lines up with the
                        // pill's width of maxWidth / 2.
                        Box(
                            modifier = with(UiUtil) {
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .noRippleClick { onModeChange(mode) }
                            },
                            contentAlignment = Alignment.Center
                        ) {
                            // A single line with an ellipsis stops long labels from wrapping
                            // inside the fixed-height half.
                            Text(
                                text = label,
                                color = if (isSelected) TextPrimary else Color(0xFF6B7280),
                                fontSize = textSize,
                                fontWeight = FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
        // Chosen by !isDirect, so every value that is not "direct" gets the expert hint.
        val hint = if (!isDirect) {
            stringResource(R.string.summary_pipeline_mode_expert_hint)
        } else {
            stringResource(R.string.summary_pipeline_mode_seat_hint)
        }
        Spacer(modifier = Modifier.height(hintSpacing))
        Text(
            text = hint,
            color = TextSecondary,
            fontSize = hintSize,
            textAlign = TextAlign.Center
        )
    }
}
