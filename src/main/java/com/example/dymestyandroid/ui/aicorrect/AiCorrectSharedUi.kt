/*
 * Shared Compose visuals for the AI correction flow: a circular orb whose ring can spin, a
 * full-screen analysis card built around that orb, and a dark gradient banner that reports a
 * correction count. AiCorrectOrbIcon holds the animation state and passes only a rotation angle to
 * a private composable that does the drawing, so the drawing holds no state. The analysis card
 * always uses the animated orb. The banner pairs two parallel constant lists into decorative bars.
 * Callers can pass their own string resources to override the banner's texts.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * These palette colors are public; navy is used for the ring arc, the icon tint and the middle
 * stop of the banner gradient.
 */
val AiCorrectNavy = Color(0xFF051F3A)
val AiCorrectOnSurface = Color(0xFF161C25)
val AiCorrectOnSurfaceVariant = Color(0xFF44474D)
val AiCorrectBadgeCyan = Color(0xFF7DD3FC)
/**
 * OuterGlow is only ever drawn at 55% alpha behind the orb, and RingTrack is the full-circle track
 * beneath the navy arc.
 */
private val OuterGlow = Color(0xFFD3E3FF)
private val RingTrack = Color(0xFFB2C8EB)

/**
 * Heights and colors are zipped pair by pair in the banner, and zip stops at the shorter list. A
 * height added without a matching color, or a color without a height, is silently dropped. Seven
 * of each gives seven bars.
 */
private val BannerWaveHeights = listOf(12.dp, 20.dp, 28.dp, 16.dp, 24.dp, 12.dp, 20.dp)
private val BannerWaveColors = listOf(
    Color(0xFF67E8F9),
    Color(0xFF22D3EE),
    Color.White,
    Color(0xFFA5F3FC),
    Color(0xFF67E8F9),
    Color.White,
    Color(0xFF22D3EE),
)

/**
 * Orb icon: a rotating progress ring around a sparkle icon.
 * [animated] false keeps the ring still.
 */
@Composable
fun AiCorrectOrbIcon(
    animated: Boolean,
) {
    // The infinite transition exists only in the animated branch. When animated flips to false,
    // the transition leaves composition and the ring snaps back to 0°. When it turns true again, a
    // new transition starts from 0°.
    if (animated) {
        val transition = rememberInfiniteTransition(label = "ai_correct_ring")
        // Linear easing from 0 to 360 over 2400 ms gives a constant speed of 0.15° per ms. The
        // jump from 360 back to 0 is invisible because both angles point the same way.
        val ringRotate by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
            label = "ring_rotate",
        )
        AiCorrectOrbIconContent(ringRotate = ringRotate)
    } else {
        AiCorrectOrbIconContent(ringRotate = 0f)
    }
}

/**
 * Draws the orb for a given angle, and both the ring and the icon take the same ringRotate.
 */
@Composable
private fun AiCorrectOrbIconContent(
    ringRotate: Float,
) {
    // Box stacks its children in declaration order. The 160dp glow sits under the 120dp white
    // disc, leaving a 20dp glow band on every side.
    Box(contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(160.dp)
                .clip(CircleShape)
                .background(OuterGlow.copy(alpha = 0.55f)),
        )
        Box(
            Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // The 104dp canvas inside the 120dp disc leaves an 8dp margin. The 5dp stroke is
            // centered on the arc's bounds, so 2.5dp of it lies outside the canvas, still within
            // that margin.
            Canvas(
                Modifier
                    .size(104.dp)
                    .rotate(ringRotate)
            ) {
                val stroke = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
                // The full-circle track is drawn first so that the navy arc paints over it.
                drawArc(
                    color = RingTrack,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = stroke,
                )
                // Canvas angles run clockwise from 3 o'clock, so -90° is 12 o'clock. A 270° sweep
                // ends at 9 o'clock and leaves a quarter gap, and that moving gap is what makes
                // the rotation visible.
                drawArc(
                    color = AiCorrectNavy,
                    startAngle = -90f,
                    sweepAngle = 270f,
                    useCenter = false,
                    style = stroke,
                )
            }
            // The icon turns with the same angle as the ring, so both spin in step. Its null
            // contentDescription leaves it out of accessibility.
            Icon(
                painter = painterResource(R.drawable.auto_awesome_img),
                contentDescription = null,
                modifier = Modifier
                    .size(46.dp)
                    .rotate(ringRotate),
                tint = AiCorrectNavy,
            )
        }
    }
}

/** Full-screen analysis body with the animated orb and an optional leave hint. */
@Composable
fun AiCorrectAnalyzingOrbContent(
    leaveHint: Boolean = true,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        GlassCard(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 48.dp)
                .fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 40.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AiCorrectOrbIcon(animated = true)
                Spacer(Modifier.height(AppDimens.componentGap))
                Text(
                    text = stringResource(R.string.record_detail_ai_correct_analyzing_title),
                    color = AiCorrectOnSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(AppDimens.componentGap))
                // The hint is prefixed with two line breaks, pushing it further below the title
                // than the spacer alone. When leaveHint is false, the Text gets an empty string.
                val hintText = buildString {
                    if (leaveHint) {
                        append("\n\n")
                        append(stringResource(R.string.record_detail_ai_correct_analyzing_leave_hint))
                    }
                }
                Text(
                    text = hintText,
                    color = AiCorrectOnSurfaceVariant,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Review banner showing how many corrections were found. */
@Composable
fun AiCorrectReviewBanner(
    count: Int,
    showIncompleteNote: Boolean = false,
    titleRes: Int = R.string.record_detail_ai_correct_banner_title,
    subtitleRes: Int = R.string.record_detail_ai_correct_fast_confirm,
    countSuffixRes: Int = R.string.record_detail_ai_correct_corrections_found,
) {
    // The incomplete note is appended after a single space, and only when showIncompleteNote is
    // set.
    val subtitleText = buildString {
        append(stringResource(subtitleRes))
        if (showIncompleteNote) {
            append(" ")
            append(stringResource(R.string.record_detail_ai_correct_incomplete_banner))
        }
    }
    // Both lists are constants, so zipping once and remembering the result is enough.
    val waveColumns = remember { BannerWaveHeights.zip(BannerWaveColors) }
    // linearGradient with default offsets runs diagonally from top-left to bottom-right across the
    // three stops. The padding comes after clip and background, so content is inset 20dp inside
    // the rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF072445), AiCorrectNavy, Color(0xFF021020)),
                ),
            )
            .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(AppDimens.componentGap))
            Text(
                text = stringResource(titleRes),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Normal,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitleText,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(AppDimens.componentGap))
            // The bar group is 7 × 3dp bars plus 6 × 3dp gaps, which makes 39dp. The 40dp end
            // padding keeps this last row clear of the bars anchored at the bottom end.
            Row(
                modifier = Modifier.padding(end = 40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = count.toString(),
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Normal,
                )
                Spacer(Modifier.width(8.dp))
                // The Row aligns to the bottom, so the 4dp bottom padding lifts the 14sp suffix
                // slightly against the bottom edge of the 30sp count.
                Text(
                    text = stringResource(countSuffixRes),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        // Centering the bars vertically among themselves spreads the shorter ones around the
        // middle of the tallest, 28dp bar.
        Row(
            modifier = Modifier.align(Alignment.BottomEnd),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each bar is 3dp wide with a 1.5dp corner radius, half its width, so both ends are
            // fully rounded.
            waveColumns.forEach { (h, c) ->
                Box(
                    Modifier
                        .width(3.dp)
                        .height(h)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(c),
                )
            }
        }
    }
}
