/*
 * Renders small colored badges holding short text, and a count badge built on top of them.
 * AppBadge first resolves a background color from the badge type and a text color, then chooses
 * one of two renderings by shape. The circle is drawn by hand behind a custom square layout, while
 * the rounded shape hands its color to GlassCapsule as a tint. CountBadge only turns a number into
 * capped text and forwards it as a circle.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.theme.Error
import com.example.dymestyandroid.ui.theme.Info
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.SuccessLight

/**
 * A reusable badge component for displaying counts, status, or labels.
 * Supports different colors and shapes.
 */
@Composable
fun AppBadge(
    text: String,
    modifier: Modifier = Modifier,
    type: BadgeType = BadgeType.PRIMARY,
    backgroundColor: Color? = null,
    textColor: Color? = null,
    shape: BadgeShape = BadgeShape.CIRCLE
) {
    // The type decides the color, so backgroundColor is read only for CUSTOM; ERROR with a
    // backgroundColor given still uses Error.
    val bgColor = when (type) {
        BadgeType.PRIMARY -> PrimaryBlue
        BadgeType.ERROR -> Error
        BadgeType.SUCCESS -> SuccessLight
        BadgeType.INFO -> Info
        BadgeType.CUSTOM -> backgroundColor ?: PrimaryBlue
    }
    
    // Text stays white for every type unless textColor is passed.
    val txtColor = textColor ?: Color.White
    
    when (shape) {
        BadgeShape.CIRCLE -> {
            // Layout modifier keeps the circular badge square and centred
            Box(
                modifier = modifier
                    .drawBehind {
                        // The radius uses the smaller side, so the disc never clips; because the
                        // layout below makes the box square, the disc fills it edge to edge.
                        drawCircle(
                            color = bgColor,
                            radius = minOf(size.width, size.height) / 2f
                        )
                    }
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            Constraints(0, constraints.maxWidth, 0, constraints.maxHeight)
                        )
                        // Force square shape by using max dimension, at least 18dp
                        val size = maxOf(
                            18.dp.roundToPx(),
                            maxOf(placeable.width, placeable.height)
                        )
                        // Child minimums are zeroed so short text can measure smaller than the
                        // incoming constraints. For example, text measuring 30×16 px at density 2
                        // gives max(36, 30) = 36, a 36×36 box.
                        layout(size, size) {
                            // Integer halves of the spare space centre the text, e.g. (36-30)/2 =
                            // 3 and (36-16)/2 = 10.
                            placeable.place(
                                (size - placeable.width) / 2,
                                (size - placeable.height) / 2
                            )
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // A single line keeps long text widening the square rather than wrapping and
                // growing its height.
                Text(
                    text = text,
                    color = txtColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                )
            }
        }
        BadgeShape.ROUNDED -> {
            // No square is enforced here, so the capsule follows the text size, and with no
            // maxLines the text may wrap.
            GlassCapsule(modifier = modifier, cornerRadius = 18.dp, tint = bgColor) {
                Text(
                    text = text,
                    color = txtColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 6.dp)
                )
            }
        }
    }
}

/**
 * Badge for showing count numbers (like notifications)
 */
@Composable
fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    maxCount: Int = 99,
    type: BadgeType = BadgeType.ERROR
) {
    // Zero and negative counts render nothing at all.
    if (count > 0) {
        // A count over the cap shows the cap with a plus: 150 with maxCount 99 shows "99+", while
        // 99 shows "99".
        AppBadge(
            text = if (count > maxCount) "$maxCount+" else count.toString(),
            modifier = modifier,
            type = type,
            shape = BadgeShape.CIRCLE
        )
    }
}
