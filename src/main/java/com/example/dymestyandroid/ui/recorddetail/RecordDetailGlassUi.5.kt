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
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.ProvideAppLocaleForPopup
import com.example.dymestyandroid.ui.components.common.GlassAnchoredDropdownOverlay
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.utils.DurationFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Wraps a BottomSheetScaffold around the given SheetState. The caller owns the state, so it can
 * still read and drive the sheet's value from outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordDetailBottomSheetMaterial(
    sheetState: SheetState,
    sheetPeekHeight: Dp,
    onDismissRequest: () -> Unit,
    sheetViewportHeight: Dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val peek = sheetPeekHeight
    val collapsedBtn = DetailPlayerCollapsedButtonHeight
    val expandedBtn = DetailPlayerExpandedButtonHeight
    val hiddenReserve = sheetViewportHeight - expandedBtn - DimensionConstants.diverGenderButtonOverflow
    val shiftHiddenPx = hiddenReserve.coerceAtLeast(0.dp)
    // Runs again whenever the sheet's current value or any of the keyed sizes change. If the sheet
    // has landed on Hidden, it waits 8 ms and then moves it back to the partially expanded peek,
    // so the sheet never stays hidden. If a key changes during that wait, the pending restore is
    // cancelled and the effect starts over.
    LaunchedEffect(sheetViewportHeight, sheetState.currentValue, peek, collapsedBtn, expandedBtn) {
        if (sheetState.currentValue == SheetValue.Hidden) {
            delay(8)
            sheetState.partialExpand()
        }
    }
    BottomSheetScaffold(
        scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState),
        sheetPeekHeight = peek,
        containerColor = AppColors.backgroundPrimary,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        sheetContent = {
            DodidoBottomSheetSurface(handleSpaceTopDp = DodidoSheetHandleHeight.value.dp + 1.dp, content = content)
        }
    ) { contentPadding ->
        Box(
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * The two capsule buttons have opposite visibility conditions, so only one shows at a time, apart
 * from the moment when one fades in while the other fades out. Both call onHideClick. Only the
 * rotation differs: the same arrow drawable at -90° or 90° shows which way the panel will move.
 * The play button is added only when showPlayer is true, and it follows the same visibility as the
 * second capsule.
 */
@Composable
fun ColumnScope.DetailBottomSheetPlayControls(
    sheetVisible: Boolean,
    showPlayer: Boolean,
    sheetHiddenLayoutOffset: Dp,
    onHideClick: () -> Unit,
    onPlayClick: () -> Unit
) {
    AnimatedVisibility(
        visible = !sheetVisible,
        modifier = Modifier.align(Alignment.CenterHorizontally),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        DetailGlassCapsuleButton(
            onClick = onHideClick,
            height = DetailPlayerExpandedButtonHeight,
        ) {
            Image(
                painter = painterResource(R.drawable.left_arrow_white),
                contentDescription = LocalAppStrings.current.collapsePanel,
                modifier = Modifier.size(18.dp).rotate(-90f)
            )
        }
    }
    AnimatedVisibility(
        visible = sheetVisible,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .graphicsLayer {
                // Once sheetVisible turns false, the exit fade is still drawing this button.
                // During that fade it is moved down by sheetHiddenLayoutOffset, and it sits at 0
                // while visible.
                translationY = if (sheetVisible) 0f else sheetHiddenLayoutOffset.toPx()
            },
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        DetailGlassCapsuleButton(
            onClick = onHideClick,
            height = DetailPlayerExpandedButtonHeight,
        ) {
            Image(
                painter = painterResource(R.drawable.left_arrow_white),
                contentDescription = LocalAppStrings.current.collapsePanel,
                modifier = Modifier.size(18.dp).rotate(90f)
            )
        }
    }
    if (showPlayer) {
        AnimatedVisibility(
            visible = sheetVisible,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .graphicsLayer {
                    translationY = if (sheetVisible) 0f else sheetHiddenLayoutOffset.toPx()
                    // When sheetVisible is false, the layer alpha is set to 0 at once. The play
                    // button therefore vanishes immediately instead of fading out with fadeOut().
                    alpha = if (sheetVisible) 1f else 0f
                },
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            DetailGlassCircleButton(
                onClick = onPlayClick,
                modifier = Modifier
                    .padding(0.dp)
                    .align(Alignment.CenterHorizontally),
                size = DetailPlayerBottomPlayButtonSize,
                enabled = true
            ) {
                Image(
                    painter = painterResource(R.drawable.start_button),
                    contentDescription = LocalAppStrings.current.play,
                    modifier = Modifier.size(GlassIconSize)
                )
            }
        }
    }
}

private val DetailPlayerTimeColor = Color(0xFF8C929A)

private val DetailPlayerSpeedColor = Color(0xFF5D5FEF)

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
                    anchorWindowOffset = speedAnchorOffset,
                    anchorSize = speedAnchorSize,
                    onDismiss = { speedMenuExpanded = false },
                    minPanelWidth = 120.dp,
                    preferredPanelWidth = 160.dp,
                    offsetX = 16.dp,
                    offsetY = 6.dp,
                    alignToAnchorStart = false,
                    alignToAnchorEnd = true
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
