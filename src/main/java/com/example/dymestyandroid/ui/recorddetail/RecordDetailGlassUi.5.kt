/*
 * Other version's bottom-sheet player chrome of the detail page (Dodido sheet surface, AppColors,
 * LocalAppStrings, DimensionConstants): kept out of the build, nothing calls it.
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



