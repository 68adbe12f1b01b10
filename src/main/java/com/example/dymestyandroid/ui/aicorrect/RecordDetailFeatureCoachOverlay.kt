/*
 * Shows one step of a first-run guide over the record detail screen: a dimmed full-screen
 * backdrop, a glass card with an illustration and a dismiss button, and a dashed blue arrow from
 * the card to a target rectangle. The two ring modifiers paint a translucent band around a
 * highlighted element, using even-odd fill so the element's own area stays uncovered. The overlay
 * records its own root bounds and the card's root bounds as they are laid out. The Canvas uses
 * these stored rects, shifting root coordinates into overlay-local ones before drawing the arrow.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.color4483E0

val CoachHighlightBlue = Color(0xFF4483E0)
val CoachHighlightOuter = Color(0xFF4483E0).copy(alpha = 0.3f)

/**
 * Paints a rounded band that extends horizontalPad left and right and verticalPad above and below
 * the element. For example, a 100x40 px element with 8 px and 4 px pads gets an outer rect from
 * (-8,-4) to (108,44), and the band fills the space between that rect and the element's own
 * bounds.
 */
fun Modifier.coachHighlightOuterRing(
    horizontalPad: Dp,
    verticalPad: Dp,
    outerCorner: Dp,
    innerCorner: Dp,
    color: Color = CoachHighlightOuter,
): Modifier =
    drawBehind {
        val ph = horizontalPad.toPx()
        val pv = verticalPad.toPx()
        val path =
            Path().apply {
                // With EvenOdd, the area covered by both rounded rects counts as outside the path,
                // so only the ring between them is filled.
                fillType = PathFillType.EvenOdd
                // The negative left and top coordinates draw past the element's layout bounds,
                // which drawBehind allows here because it does not clip.
                addRoundRect(
                    RoundRect(
                        rect = Rect(-ph, -pv, size.width + ph, size.height + pv),
                        cornerRadius = CornerRadius(outerCorner.toPx()),
                    ),
                )
                addRoundRect(
                    RoundRect(
                        rect = Rect(0f, 0f, size.width, size.height),
                        cornerRadius = CornerRadius(innerCorner.toPx()),
                    ),
                )
            }
        drawPath(path, color)
    }

/**
 * Circular version of the ring: the outer oval extends pad on every side. A non-square element
 * gives two ellipses rather than circles.
 */
fun Modifier.coachHighlightCircleRing(
    pad: Dp,
    color: Color = CoachHighlightOuter,
): Modifier =
    drawBehind {
        val p = pad.toPx()
        val path =
            Path().apply {
                fillType = PathFillType.EvenOdd
                addOval(Rect(-p, -p, size.width + p, size.height + p))
                addOval(Rect(0f, 0f, size.width, size.height))
            }
        drawPath(path, color)
    }

/**
 * 新手引导单页：全屏压暗、卡片内自适应图片与「知道了」按钮、箭头指向 [targetRectInRoot]（Root 坐标）。
 */
@Composable
fun RecordDetailFeatureCoachOverlay(
    step: RecordDetailCoachStep,
    targetRectInRoot: Rect?,
    onGotIt: () -> Unit,
) {
    // The when has no else branch, so every step must map to an illustration here.
    val illustrationRes =
        when (step) {
            RecordDetailCoachStep.Edit -> R.drawable.detail_img3
            RecordDetailCoachStep.AiCorrect -> R.drawable.detail_img2
            RecordDetailCoachStep.TopicDirectory -> R.drawable.detail_img1
        }
    // TopicDirectory gets a smaller card and an arrow that leaves the card's right edge. Every
    // other step gets a vertical arrow that drops from the card's bottom edge.
    val sideModeForTopicDir = step == RecordDetailCoachStep.TopicDirectory
    // Stays null until the card's first layout pass, so the first frame draws no arrow.
    var guideCardRootRect by remember { mutableStateOf<Rect?>(null) }
    // The overlay's own position in root coordinates. It is subtracted from root rects so they
    // line up with this Box's local drawing space.
    var overlayRootRect by remember { mutableStateOf(Rect.Zero) }

    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .zIndex(40f)
                .onGloballyPositioned { overlayRootRect = it.boundsInRoot() },
    ) {
        // Backdrop layer: a tap anywhere outside the card dismisses the guide, just as the button
        // does.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(onClick = onGotIt),
        )
        // Card height comes from the available height. With maxHeight 800 dp, side mode gives 304
        // dp and the other steps give 400 dp.
        val guideCardHeight =
            when {
                sideModeForTopicDir -> maxHeight * 0.38f
                else -> maxHeight * 0.5f
            }
        val guideCardWidthFraction =
            when {
                sideModeForTopicDir -> 0.72f
                else -> 0.85f
            }
        LiquidGlassSurface(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 88.dp)
                    .fillMaxWidth(guideCardWidthFraction)
                    .height(guideCardHeight)
                    .onGloballyPositioned { guideCardRootRect = it.boundsInRoot() },
            cornerRadius = 20.dp,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clickable(
                            enabled = false,
                            onClick = {},
                        ).padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // weight(1f) gives the image all the height left after the spacer and the button.
                // Fit keeps its aspect ratio within that space.
                Image(
                    painter = painterResource(illustrationRes),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(AppDimens.componentGap))
                GlassPrimaryButton(
                    text = stringResource(R.string.record_detail_coach_got_it),
                    onClick = onGotIt,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        val cardRect = guideCardRootRect
        // The arrow needs the measured card, a target and a non-empty target area. If any is
        // missing, only the backdrop and the card are shown.
        if (cardRect != null && targetRectInRoot != null && !targetRectInRoot.isEmpty) {
            // Example: the overlay sits at root (0, 24) and the target's top is 500 in root. The
            // target's top is then at 476 in this Canvas.
            val offset = Offset(overlayRootRect.left, overlayRootRect.top)
            Canvas(modifier = Modifier.fillMaxSize()) {
                // headPath is the arrowhead's length from tip to base; headHalf is half the width
                // of its base.
                val headPath = 12.dp.toPx()
                val headHalf = 7.dp.toPx()
                val strokeW = 2.5.dp.toPx()
                // Dashes are 4 dp long with 3 dp gaps.
                val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)
                val stroke =
                    Stroke(width = strokeW, cap = StrokeCap.Round, pathEffect = dash)
                if (sideModeForTopicDir) {
                    val cardRightX = cardRect.right - offset.x
                    val midYInCard = cardRect.center.y - offset.y
                    val targetCenterX = targetRectInRoot.center.x - offset.x
                    val targetTopY = targetRectInRoot.top - offset.y
                    // The tip stops 2 dp above the target. The dashed body ends at neckY, the base
                    // of the head, so it never runs through the filled triangle.
                    val arrowPointY = targetTopY - 2.dp.toPx()
                    val neckY = arrowPointY - headPath
                    val gapToCard = 1.dp.toPx()
                    val pathBody =
                        Path().apply {
                            // The body starts 1 dp right of the card at its vertical middle, runs
                            // across to the target's center x, then turns down.
                            moveTo(cardRightX + gapToCard, midYInCard)
                            lineTo(targetCenterX, midYInCard)
                            // The downward leg is added only when the neck lies below the
                            // horizontal line. Otherwise the body stays horizontal and the head is
                            // still drawn at the target.
                            if (neckY > midYInCard) {
                                lineTo(targetCenterX, neckY)
                            }
                        }
                    drawPath(pathBody, color4483E0, style = stroke)
                    val pathHead =
                        Path().apply {
                            // Filled triangle pointing down: the tip is at arrowPointY and the
                            // base spans headHalf on each side at the neck.
                            moveTo(targetCenterX, arrowPointY)
                            lineTo(targetCenterX - headHalf, arrowPointY - headPath)
                            lineTo(targetCenterX + headHalf, arrowPointY - headPath)
                            close()
                        }
                    drawPath(pathHead, color4483E0)
                } else {
                    val targetCenterX = targetRectInRoot.center.x - offset.x
                    val cardBottomY = cardRect.bottom - offset.y
                    val targetTopY = targetRectInRoot.top - offset.y
                    val arrowPointY = targetTopY - 2.dp.toPx()
                    val neckY = arrowPointY - headPath
                    val gapToCard = 1.dp.toPx()
                    // The vertical body is drawn only when there is room between the card's bottom
                    // edge and the neck. Example: card bottom at 600 px and neck at 580 px gives
                    // no body, so only the head is drawn.
                    if (neckY > cardBottomY + gapToCard) {
                        val pathBody =
                            Path().apply {
                                moveTo(targetCenterX, cardBottomY + gapToCard)
                                lineTo(targetCenterX, neckY)
                            }
                        drawPath(pathBody, color4483E0, style = stroke)
                    }
                    // Same downward triangle as in side mode, drawn whether or not the body fit.
                    val pathHead =
                        Path().apply {
                            moveTo(targetCenterX, arrowPointY)
                            lineTo(targetCenterX - headHalf, arrowPointY - headPath)
                            lineTo(targetCenterX + headHalf, arrowPointY - headPath)
                            close()
                        }
                    drawPath(pathHead, color4483E0)
                }
            }
        }
    }
}
