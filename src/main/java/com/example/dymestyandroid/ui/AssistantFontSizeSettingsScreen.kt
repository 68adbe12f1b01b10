/*
 * Lets the user pick a chat font size level on a five-step slider, while two sample chat bubbles
 * redraw at the matching size, and saves the level only when the user confirms. The screen keeps
 * the level in local state, which starts at 2 and is then replaced by the value read from
 * AssistantPrefs. Every slider change passes through AssistantChatFontSize.clampLevel before it is
 * stored. Body size and line height come from AssistantChatFontSize on each recomposition and
 * apply to both previews. FontSizeDiscreteSlider turns the level into a thumb position, and
 * levelFromOffset turns a touch position back into a level.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.assistant.AssistantChatFontSize
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.borderPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textDark
import com.example.dymestyandroid.ui.theme.textSecondary
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Fixed tints for the user and assistant preview bubbles; they are private to this file and used
 * only by the previews below.
 */
private val PreviewUserBubbleBg = Color(0xFFE1EBF9)
private val PreviewAssistantBubbleBg = Color(0xFFF3F2FF)
/**
 * Black at 60% alpha, used only for the user preview text.
 */
private val PreviewUserText = Color.Black.copy(alpha = 0.6f)

@Composable
fun AssistantFontSizeSettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at 2 so the first frame has a level to draw before the saved one is read; the slider
    // below draws positions 0 to 4.
    val level = remember { mutableIntStateOf(2) }

    // Runs once when the screen enters composition and loads the saved level into state, so both
    // the preview and the slider show it.
    LaunchedEffect(Unit) {
        level.intValue = AssistantPrefs.getChatFontSizeLevel(context)
    }

    // Both values are computed again whenever level changes, so dragging the slider resizes both
    // preview bubbles at once.
    val bodySp = AssistantChatFontSize.bodySp(level.intValue)
    val bodyLineHeightSp = AssistantChatFontSize.bodyLineHeightSp(level.intValue)

    PageScaffold(
        title = stringResource(R.string.assistant_font_size),
        onBack = remember(navController) {
            { navController.popBackStack() }
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(horizontal = pageContentHorizontalPadding)
                .padding(top = pageContentTopSpacing),
        ) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                ) {
                    Text(
                        text = stringResource(R.string.assistant_font_size_adjust),
                        color = textDark,
                        fontSize = 16.sp,
                    )
                    Spacer(modifier = Modifier.height(AppDimens.componentGap))
                    // The Box with CenterEnd alignment pushes the user bubble to the right edge
                    // and caps it at 280dp. The assistant bubble below fills the full width.
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        LiquidGlassSurface(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .widthIn(max = 280.dp),
                            cornerRadius = 16.dp,
                            tint = PreviewUserBubbleBg,
                        ) {
                            Text(
                                text = stringResource(R.string.assistant_font_size_preview_user),
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                color = PreviewUserText,
                                fontSize = bodySp.sp,
                                lineHeight = bodyLineHeightSp.sp,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(AppDimens.componentGap))
                    LiquidGlassSurface(
                        modifier = Modifier.fillMaxWidth(),
                        cornerRadius = 16.dp,
                        tint = PreviewAssistantBubbleBg,
                    ) {
                        Text(
                            text = stringResource(R.string.assistant_font_size_preview_assistant),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            color = textDark,
                            fontSize = bodySp.sp,
                            lineHeight = bodyLineHeightSp.sp,
                        )
                    }
                    // The slider holds no state of its own; it draws whatever level it is given
                    // and reports touches through onLevelChange.
                    FontSizeDiscreteSlider(
                        level = level.intValue,
                        onLevelChange = { level.intValue = AssistantChatFontSize.clampLevel(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                    )
                }
            }

            // Leaving without pressing this button skips the write, so the saved level stays as it
            // was.
            AppButton(
                text = stringResource(R.string.common_confirm),
                onClick = remember(scope, context, navController) {
                    {
                        scope.launch {
                            // Persist the chosen level, then leave the screen
                            AssistantPrefs.setChatFontSizeLevel(context, level.intValue)
                            navController.popBackStack()
                        }
                    }
                },
                type = AppButtonType.PRIMARY,
                fullWidth = true,
                shape = RoundedCornerShape(22.dp),
                modifier = Modifier.padding(vertical = 10.dp),
            )
        }
    }
}

/**
 * Draws a track, five ticks, a thumb and a transparent touch overlay, all stacked in one
 * BoxWithConstraints. It maps the level to a pixel offset for the thumb and uses levelFromOffset
 * to turn touches back into levels.
 */
@Composable
private fun FontSizeDiscreteSlider(
    level: Int,
    onLevelChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.assistant_font_size_small),
                color = textSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = stringResource(R.string.assistant_font_size_large),
                color = textSecondary,
                fontSize = 13.sp,
            )
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The available width in pixels; the thumb and touch math both work in pixels.
            val trackWidthPx = with(density) { maxWidth.toPx() }
            val thumbSize = 20.dp
            val thumbSizePx = with(density) { thumbSize.toPx() }
            // Distance the thumb can move; kept positive to avoid dividing by zero
            val travelPx = (trackWidthPx - thumbSizePx).coerceAtLeast(1f)
            // Levels run from 0 to maxLevel, giving five positions; repeat and levelFromOffset
            // both depend on this value.
            val maxLevel = 4
            // Example: a 300px track with a 60px thumb gives travelPx 240. Level 2 gives 0.5 × 240
            // = 120px, so the thumb's left edge sits at 120 and its centre at 150, the middle of
            // the track.
            val thumbX = ((level.toFloat() / maxLevel) * travelPx).roundToInt()

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(2.dp))
                    .background(borderPrimary),
            )

            // The tick row is padded by half the thumb width on each side, so the end ticks sit
            // near the thumb centre at levels 0 and 4 rather than at the outer edges.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = thumbSize / 2)
                    .align(Alignment.Center),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Ticks up to and including the current level are blue, so the fill shows
                // progress. At level 2, ticks 0, 1 and 2 are blue and ticks 3 and 4 are grey.
                repeat(maxLevel + 1) { tick ->
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(if (tick <= level) primaryBlue else borderPrimary),
                    )
                }
            }

            // The offset is in pixels from the start edge. CenterStart centres the thumb
            // vertically, so only x changes with the level.
            Box(
                modifier = Modifier
                    .offset { IntOffset(thumbX, 0) }
                    .size(thumbSize)
                    .align(Alignment.CenterStart)
                    .clip(CircleShape)
                    .background(primaryBlue),
            )

            // Transparent overlay that turns taps and drags into level changes
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(maxLevel) {
                        // A tap anywhere on the track jumps straight to the nearest level, even
                        // when that is more than one step away.
                        detectTapGestures { offset ->
                            onLevelChange(
                                levelFromOffset(
                                    localX = offset.x,
                                    thumbSizePx = thumbSizePx,
                                    travelPx = travelPx,
                                    maxLevel = maxLevel,
                                ),
                            )
                        }
                    }
                    .pointerInput(maxLevel) {
                        // Each move event is turned into a level from the finger's current x, so
                        // the thumb snaps to a new level as the finger passes each midpoint.
                        // onLevelChange fires on every move, even when the level does not change.
                        detectDragGestures { change, _ ->
                            change.consume()
                            onLevelChange(
                                levelFromOffset(
                                    localX = change.position.x,
                                    thumbSizePx = thumbSizePx,
                                    travelPx = travelPx,
                                    maxLevel = maxLevel,
                                ),
                            )
                        }
                    },
            )
        }
    }
}

// Snaps a horizontal touch position to the nearest discrete level
private fun levelFromOffset(
    localX: Float,
    thumbSizePx: Float,
    travelPx: Float,
    maxLevel: Int,
): Int {
    // Subtracting half the thumb width means a touch at the thumb centre for level n maps back to
    // n. With a 60px thumb and 240px travel, x=150 gives (150−30)/240 = 0.5, which becomes level
    // 2.
    val centerOffset = thumbSizePx / 2f
    // Touches before the first centre or past the last centre are clamped to 0 or 1. For example,
    // x=10 gives a negative value, which becomes 0.
    val progress = ((localX - centerOffset) / travelPx).coerceIn(0f, 1f)
    // Rounds to the nearest level, with halves rounding up. For example, x=190 gives 160/240 × 4 ≈
    // 2.67, which becomes 3. The final clamp keeps the result within 0 to maxLevel.
    return (progress * maxLevel).roundToInt().coerceIn(0, maxLevel)
}
