/*
 * Draws a pill-shaped segmented tab bar on a glass surface, with a white highlight that springs
 * sideways under the selected tab and equal-width clickable cells on top of it. The caller owns
 * the selection. A tap only reports its index through onSelect, and the highlight moves only when
 * the caller passes a new selectedIndex back.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.ProvideAppLocaleForPopup
import com.example.dymestyandroid.ui.components.common.GlassAnchoredDropdownOverlay
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pressScale
import com.example.dymestyandroid.ui.components.state.InlineLoading
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.utils.DurationFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private val DetailPlayerTimeColor = Color(0xFF8C929A)
private val DetailPlayerSpeedColor = Color(0xFF5D5FEF)
private val DetailSegmentInactiveText = Color(0xFF6B7280)
private val GlassPopupMenuItemHeight = 40.dp
private val GlassPopupTextSelected = Color(0xFF5D5FEF)
private val GlassPopupTextNormal = Color(0xFF1F2937)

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

/*
 * Builds round liquid-glass buttons for the record detail screen. DetailGlassCircleButton wraps
 * LiquidGlassSurface in a square of the given size, with press scaling and click handling that
 * share one interaction source, and centers any content. DetailGlassCircleIconButton builds on it
 * to show a single drawable that fades when disabled.
 */
@Composable
fun DetailGlassCircleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    enabled: Boolean = true,
    tint: Color = HomeLiquidGlassParams.defaultTint,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; pressScale and clickable both use it,
    // so presses seen by the click handler drive the scale effect.
    val interaction = remember { MutableInteractionSource() }
    // Size comes before clickable, so the touch area matches the circle's bounds; indication =
    // null removes the default ripple, leaving pressScale as the only press feedback.
    LiquidGlassSurface(
        modifier =
            modifier
                .size(size)
                .then(
                    if (enabled) {
                        // Only enabled buttons get the press effect, so a disabled button stays
                        // still when touched.
                        Modifier.pressScale(interaction, pressedScale = 1.08f)
                    } else {
                        // An empty Modifier keeps then() a no-op for disabled buttons.
                        Modifier
                    },
                ).clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ), // size/2f 得全圆
        cornerRadius = size / 2f,
        tint = tint,
        content = { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content) },
    )
}

@Composable
fun DetailGlassCircleIconButton(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconPadding: Dp = 12.dp,
    enabled: Boolean = true,
    iconTint: Color? = textPrimary,
    disabledAlpha: Float = 0.3f,
    contentDescription: String? = null,
) {
    // No tint is passed here, so icon buttons always use the default glass tint.
    DetailGlassCircleButton(
        onClick = onClick,
        modifier = modifier,
        size = size,
        enabled = enabled,
    ) {
        // With the defaults, 40.dp minus 12.dp padding on each side leaves a 16.dp icon; a null
        // iconTint keeps the drawable's own colors.
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(iconPadding)
                    .alpha(if (enabled) 1f else disabledAlpha),
            colorFilter = iconTint?.let { ColorFilter.tint(it) },
        )
    }
}

/*
 * Two glass-styled buttons for the record detail screen: a capsule that hosts arbitrary content
 * and a full-width primary text button. Each remembers one MutableInteractionSource and hands it
 * to both pressScale and clickable, so the press animation follows the same touches that fire
 * onClick. With indication set to null, that scale effect is the only visual press feedback.
 */
@Composable
fun DetailGlassCapsuleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 42.dp,
    enabled: Boolean = true,
    horizontalPadding: Dp = 16.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; a new one each time would drop an
    // in-progress press.
    val interaction = remember { MutableInteractionSource() }
    // When disabled, pressScale is left out and clickable is off, so the surface neither grows
    // (1.04) nor responds.
    LiquidGlassSurface(
        modifier = modifier
            .height(height)
            .then(if (enabled) Modifier.pressScale(interaction, pressedScale = 1.04f) else Modifier)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        // Fully rounded ends: radius is half the height
        cornerRadius = height / 2,
    ) {
        // The Box fills the capsule's height, so content centres vertically inside the fixed
        // height, with horizontalPadding only on the sides.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}

@Composable
fun DetailGlassPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    fontSize: TextUnit = 16.sp,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    // Loading blocks clicks and the shrink-on-press (0.98) just as disabled does, so a running
    // action cannot be triggered twice.
    val interactive = enabled && !loading
    // Alpha depends on enabled alone, so a loading button stays fully opaque while a disabled one
    // fades to 0.55.
    GlassCapsule(
        modifier = modifier
            .fillMaxWidth()
            .then(if (interactive) Modifier.pressScale(interaction, pressedScale = 0.98f) else Modifier)
            .alpha(if (enabled) 1f else 0.55f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = interactive,
                onClick = onClick,
            ),
        height = height,
        tint = Color(0xFFC9E2F8),
    ) {
        // The spinner replaces the label entirely, so the capsule keeps its height but shows no
        // text while loading.
        if (loading) {
            InlineLoading(modifier = Modifier.size(20.dp), size = 20.dp, color = primaryBlue, strokeWidth = 2.dp)
        } else {
            // Limited to one line with an ellipsis, so long text cannot grow the fixed-height
            // capsule.
            Text(
                text = text,
                color = primaryBlue,
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Draws a round playback control for the record detail screen: the progress value is clamped to
 * 0..1, drawn as a clockwise arc starting at the top, and a play or pause image is laid over it.
 * The playing flag, the progress fraction and the enabled state only change what is drawn. Clicks
 * reach the caller's onClick through DetailGlassCircleButton.
 */
// Playback button: a glass circle with a progress arc and a play or pause image.
@Composable
internal fun DetailPlaybackProgressButton(
    playing: Boolean,
    progressFraction: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    enabled: Boolean = true,
) {
    // Non-finite progress is treated as no progress.
    val fraction = progressFraction
        .takeIf { it.isFinite() }
        ?.coerceIn(0f, 1f)
        ?: 0f
    // The caller's modifier, size and enabled flag go to the wrapper, and the arc and image are
    // passed as its content.
    DetailGlassCircleButton(
        onClick = onClick,
        modifier = modifier,
        size = size,
        enabled = enabled,
    ) {
        // The Box stacks the Canvas and the Image so the image is centred over the ring.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // A fraction at or below 0.002 draws nothing, since 0.002 × 360 = 0.72 degrees
                // would show only as a dot from the round caps.
                if (fraction <= 0.002f) return@Canvas

                // At density 2, the 2dp stroke is 4px, so the inset is 2 + 1 = 3px.
                val strokeWidth = 2.dp.toPx()
                // Inset so the whole stroke stays inside the canvas bounds.
                val inset = strokeWidth / 2f + 0.5.dp.toPx()
                // A start angle of -90 is the top of the circle, so a fraction of 0.25 sweeps 90
                // degrees to the right-hand side. With a 40dp button at density 1, the arc box is
                // 40 - 2 × 1.5 = 37px wide.
                drawArc(
                    color = TextPrimary.copy(alpha = 0.88f),
                    startAngle = -90f,
                    sweepAngle = fraction * 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(
                        width = this.size.width - inset * 2f,
                        height = this.size.height - inset * 2f,
                    ),
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round,
                    ),
                )
            }
            // The icon alone is dimmed to 0.35 alpha when disabled, and the arc keeps its colour.
            // The play image is shifted 2dp to the right, while the stop image stays centred.
            Image(
                painter = painterResource(
                    if (playing) R.drawable.stop else R.drawable.start_button,
                ),
                contentDescription = if (playing) "Pause" else "Play",
                modifier = Modifier
                    .size(16.dp)
                    .then(
                        if (playing) Modifier else Modifier.offset(x = 2.dp),
                    )
                    .alpha(if (enabled) 1f else 0.35f),
            )
        }
    }
}

/*
 * Builds the glass-styled pieces of the record detail screen: a Material 3 bottom sheet host, the
 * hide/show and play buttons that sit over that sheet, and the player panel shown inside it.
 * RecordDetailBottomSheetMaterial hands the caller's content to the sheet surface and keeps the
 * sheet from resting in the hidden state. DetailBottomSheetPlayControls switches which buttons
 * show from the caller's sheetVisible flag. DetailPlayerSheetContent is stateless for playback:
 * position, duration, playing state and speed come in as parameters, and taps go back out through
 * callbacks. The only state it keeps itself is whether the speed menu is open and where its anchor
 * sits in the window.
 */
@Composable
fun DetailPlayerSheetContent(
    title: String,
    positionMs: Int,
    durationMs: Int,
    playing: Boolean,
    speed: Float,
    controlsEnabled: Boolean,
    speedEnabled: Boolean = true,
    onPlayPauseClick: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    waveformContent: @Composable () -> Unit
) {
    // The speed choices are listed from fastest to slowest, and the dropdown shows them in that
    // order. The list is remembered, so it is built once for the life of this composable.
    val speedOptions = remember { listOf(2.0f, 1.5f, 1.0f, 0.5f) }
    var speedMenuExpanded by remember { mutableStateOf(false) }
    // The speed button's window position and size are stored here by onGloballyPositioned, which
    // runs after layout. The dropdown overlay reads them to place its panel, so they stay at zero
    // until the first layout pass.
    var speedAnchorOffset by remember { mutableStateOf(IntOffset.Zero) }
    var speedAnchorSize by remember { mutableStateOf(IntSize.Zero) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (title.isNotBlank()) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.Center
        ) { waveformContent() }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        Text(
            text = "${DurationFormatter.formatTime(positionMs)}  -  ${DurationFormatter.formatTime(durationMs)}",
            color = DetailPlayerTimeColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            DetailGlassCircleButton(
                onClick = onPlayPauseClick,
                enabled = controlsEnabled,
                modifier = Modifier.alpha(if (controlsEnabled) 1f else 0.45f),
                size = 60.dp,
            ) {
                Image(
                    painter = painterResource(if (playing) R.drawable.stop else R.drawable.start_button),
                    contentDescription = if (playing) "Pause" else "Play",
                    modifier = Modifier
                        .size(24.dp)
                        .then(if (playing) Modifier else Modifier.offset(x = 3.dp))
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .onGloballyPositioned { coordinates ->
                        speedAnchorOffset = coordinates.positionInWindow().let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
                        speedAnchorSize = coordinates.size
                    },
                contentAlignment = Alignment.Center
            ) {
                DetailGlassCapsuleButton(
                    onClick = {
                        if (speedEnabled) speedMenuExpanded = true
                    },
                    enabled = speedEnabled,
                    height = 34.dp,
                    horizontalPadding = 14.dp,
                ) {
                    Text(
                        text = "${String.format(Locale.getDefault(), "%.1f", speed)}X",
                        color = DetailPlayerSpeedColor.copy(alpha = if (speedEnabled) 1f else 0.45f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1
                    )
                }
                // The panel is aligned to the end of the anchor and placed 16 dp across and 6 dp
                // down from it. Its width is 160 dp by preference and never less than 120 dp.
                GlassAnchoredDropdownOverlay(
                    expanded = speedMenuExpanded,
                    anchorOffset = speedAnchorOffset,
                    anchorSize = speedAnchorSize,
                    onDismissRequest = { speedMenuExpanded = false },
                    minWidth = 120.dp,
                    maxWidth = 160.dp,
                    horizontalMargin = 16.dp,
                    gap = 6.dp,
                    matchAnchorWidth = false,
                    alignToAnchorEnd = true,
                    preferBelow = true
                ) {
                    ProvideAppLocaleForPopup {
                        speedOptions.forEach { option ->
                            // A speed within a small tolerance of the current one counts as selected.
                            val selected = abs(speed - option) < 0.05f
                            // The options are 0.5 apart and the tolerance is 0.05, so at most one
                            // row is marked. A speed of 1.0f marks only the 1.0 row, and a speed
                            // of 1.25f, which is not in the list, marks none.
                            DropdownMenuItem(
                                text = { SpeedItemText(speed = option, selected = selected) },
                                onClick = {
                                    onSpeedChange(option)
                                    speedMenuExpanded = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SpeedItemText(speed: Float, selected: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(GlassPopupMenuItemHeight),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = String.format(Locale.getDefault(), "%.1fX", speed),
            color = if (selected) GlassPopupTextSelected else GlassPopupTextNormal,
            fontSize = 11.sp,
            maxLines = 1,
            fontWeight = FontWeight.Normal
        )
    }
}

/*
 * Shows a full-width glass status strip that pairs a small spinner with caller-supplied text.
 * Callers hide it by passing blank text.
 */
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

/*
 * Two composable effects tie the detail screen's chrome to a ScrollState through snapshotFlow.
 * AttachScrollState shows the chrome at the top or on an upward drag, and hides it on a downward
 * drag past tuned thresholds. PinScrollToBottomOnTopInset records whether content rests at the
 * bottom and scrolls back there when the chrome shows or the top padding changes.
 */
/** Shows or hides the detail chrome as the given scroll state moves. */
@Composable
internal fun DetailScrollChromeState.AttachScrollState(
  scrollState: ScrollState,
  enabled: Boolean = true,
) {
  val state = this
  LaunchedEffect(state, scrollState, enabled) {
    if (!enabled) return@LaunchedEffect
    var lastValue = scrollState.value
    var dragging = scrollState.isScrollInProgress
    // The chrome starts shown unless a drag is already under way.
    if (!dragging) {
      state.show()
    }
    snapshotFlow { scrollState.value to scrollState.isScrollInProgress }.collect { (value, scrolling) ->
      val delta = value - lastValue
      when {
        value <= 0 -> state.show()
        !scrolling -> {
          if (dragging) {
            dragging = false
            lastValue = value
          }
        }
        // The first scrolling frame only resets the baseline, so the jump at the start of a drag
        // never counts as delta.
        scrolling && value > 0 && !dragging -> {
          dragging = true
          lastValue = value
        }
        // Example: lastValue 100 and value 130 give a delta of 30, which hides the chrome if it
        // exceeds dragHideDeltaPx.
        delta > state.hideThresholdPx -> state.hide()
        delta < -state.showThresholdPx -> state.show()
      }
      // Delta is measured from the baseline, which moves only when the chrome is toggled.
      if (value <= 0 || delta > state.hideThresholdPx || delta < -state.showThresholdPx) lastValue = value
    }
  }
}

/** When the top chrome changes height, keep the content at the bottom if it was already resting there. */
@Composable
fun PinScrollToBottomOnTopInset(
  scrollState: ScrollState,
  chromeVisible: Boolean,
  bodyTopPadding: Dp,
  enabled: Boolean = true,
) {
  var shouldPinBottom by remember(scrollState) { mutableStateOf(false) }
  LaunchedEffect(scrollState, enabled) {
    if (!enabled) return@LaunchedEffect
    snapshotFlow {
      // One pixel of slack counts a position just short of maxValue as the bottom, and content
      // with no scroll range always counts.
      val atBottom = scrollState.maxValue <= 0 || scrollState.value >= (scrollState.maxValue - 1)
      atBottom to scrollState.isScrollInProgress
    }.collect { (atBottom, scrolling) ->
      shouldPinBottom = atBottom && !scrolling
    }
  }
  // bodyTopPadding is a key only so that a change in padding reruns the pin.
  LaunchedEffect(chromeVisible, bodyTopPadding, enabled, shouldPinBottom) {
    if (!enabled || !chromeVisible || !shouldPinBottom) return@LaunchedEffect
    scrollState.scrollTo(scrollState.maxValue)
  }
}

/*
 * Keeps a detail screen's lazy list pinned to its last item when the top chrome or body padding
 * changes, and builds a remembered scroll-chrome state from dp thresholds. The pin helper runs two
 * effects: one records whether the list rested at its end once scrolling stopped, and the other
 * reruns on chrome visibility, padding or that flag to scroll back to the end.
 */
val DetailChromeFadeHeight = 28.dp

@Composable
fun PinLazyListToBottomOnTopInset(
    listState: LazyListState,
    chromeVisible: Boolean,
    bodyTopPadding: Dp,
    enabled: Boolean = true
) {
    // Keyed on listState, so a new list starts unpinned; it only changes while no scroll is
    // running, so a fling that passes the end does not set it.
    var shouldKeepAtEnd by remember(listState) { mutableStateOf(false) }

    LaunchedEffect(listState, enabled) {
        if (!enabled) return@LaunchedEffect
        snapshotFlow { !listState.canScrollForward to listState.isScrollInProgress }
            .collect { (isAtEnd, isScrolling) ->
                if (!isScrolling) {
                    shouldKeepAtEnd = isAtEnd
                }
            }
    }

    LaunchedEffect(chromeVisible, bodyTopPadding, enabled, shouldKeepAtEnd) {
        if (!enabled || !chromeVisible || !shouldKeepAtEnd) return@LaunchedEffect
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        if (lastIndex < 0) return@LaunchedEffect

        listState.scrollToItem(lastIndex)
        // Keep scrolling by a viewport at a time until the real end is reached, at most 64 times.
        var attempts = 0
        // canScrollForward is checked before attempts++, so the loop makes at most 64 scrolls;
        // coerceAtLeast(1f) keeps each step positive even when the viewport has zero height.
        while (listState.canScrollForward && attempts++ < 64) {
            val viewportHeight = (
                listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
            ).toFloat().coerceAtLeast(1f)
            listState.scrollBy(viewportHeight)
        }
    }
}

@Composable
internal fun rememberDetailScrollChromeState(
    hideThreshold: Dp = 28.dp,
    showThreshold: Dp = 18.dp
): DetailScrollChromeState {
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    val hideThresholdPx = with(density) { hideThreshold.toPx() }
    val showThresholdPx = with(density) { showThreshold.toPx() }
    // The pixel thresholds come from the current density, so a density change creates a new state.
    return remember(hideThresholdPx, showThresholdPx, coroutineScope) {
        DetailScrollChromeState(
            hideThresholdPx = hideThresholdPx,
            showThresholdPx = showThresholdPx,
            scope = coroutineScope
        )
    }
}

/*
 * Supplies the chrome for a record detail screen: a glass backdrop that fades to transparent along
 * one edge, plus animated wrappers for the top and bottom bars. The backdrop draws
 * LiquidGlassSurface into an offscreen layer, then masks its alpha with a vertical gradient. Both
 * wrappers use the same 300ms FastOutSlowIn slide, fade and scale, and differ only in slide
 * direction. Callers toggle visible to run the enter or exit transition.
 */
/**
 * Default height of the fade band, converted to pixels at composition time.
 */

/**
 * 顶栏/底栏背后的玻璃底板：在 fadeEdge 一侧用 DstIn 遮罩渐隐到透明。
 */
@Composable
fun DetailChromeGlassBackdrop(
    fadeEdge: DetailChromeFadeEdge,
    modifier: Modifier = Modifier,
    fadeHeight: Dp = DetailChromeFadeHeight,
) {
    // Converted with the current density so the draw lambda can work in pixels.
    val fadeHeightPx = with(LocalDensity.current) { fadeHeight.toPx() }
    LiquidGlassSurface(
        modifier = modifier
            // 离屏合成，让 DstIn 只作用于本层内容
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                val height = size.height
                // With zero height or zero fade the mask is skipped, so the glass draws unfaded
                // and no division by zero occurs.
                if (height > 0f && fadeHeightPx > 0f) {
                    // Example: 28dp at density 2 is 56px, so a 200px bar gives 0.28; an 80px bar
                    // gives 0.7, which is capped to 0.5, limiting the fade to half the bar.
                    val fraction = (fadeHeightPx / height).coerceIn(0f, 0.5f)
                    val brush = when (fadeEdge) {
                        DetailChromeFadeEdge.Bottom -> Brush.verticalGradient(
                            0f to Color.White,
                            1f - fraction to Color.White,
                            1f to Color.Transparent,
                        )
                        DetailChromeFadeEdge.Top -> Brush.verticalGradient(
                            0f to Color.Transparent,
                            fraction to Color.White,
                            1f to Color.White,
                        )
                    }
                    // DstIn keeps the already-drawn glass only where the brush is opaque, so white
                    // stops keep it and transparent stops erase it.
                    drawRect(brush = brush, blendMode = BlendMode.DstIn)
                }
            },
        cornerRadius = 0.dp,
    ) {}
}

/**
 * 顶栏的入场/退场：从上方滑入 + 淡入，300ms FastOutSlowIn 缓入缓出。
 */
@Composable
fun DetailAnimatedTopChrome(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The offset -it starts the bar one full height above its place, and scaling starts at 0.95.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(tween(300, easing = FastOutSlowInEasing)) { -it } +
            fadeIn(tween(300, easing = FastOutSlowInEasing)) +
            scaleIn(tween(300, easing = FastOutSlowInEasing), 0.95f),
        exit = slideOutVertically(tween(300, easing = FastOutSlowInEasing)) { -it } +
            fadeOut(tween(300, easing = FastOutSlowInEasing)) +
            scaleOut(tween(300, easing = FastOutSlowInEasing), 0.95f),
    ) { content() }
}

/**
 * 底栏的入场/退场：从下方滑入 + 淡入，300ms FastOutSlowIn 缓入缓出。
 */
@Composable
fun DetailAnimatedBottomChrome(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The offset it starts the bar one full height below its place.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(tween(300, easing = FastOutSlowInEasing)) { it } +
            fadeIn(tween(300, easing = FastOutSlowInEasing)) +
            scaleIn(tween(300, easing = FastOutSlowInEasing), 0.95f),
        exit = slideOutVertically(tween(300, easing = FastOutSlowInEasing)) { it } +
            fadeOut(tween(300, easing = FastOutSlowInEasing)) +
            scaleOut(tween(300, easing = FastOutSlowInEasing), 0.95f),
    ) { content() }
}


