/*
 * Draws a full-width glass card that lists items, each with a check mark and white text. The card
 * takes up to three inputs. The optional icon and title are laid out only when they are supplied.
 * The items list becomes one row per entry. No state is held here, so every recomposition rebuilds
 * the layout straight from the arguments.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * Glass card listing plan recording items: an optional leading icon, an optional title
 * above the list, and one check-marked row per item with an optional sub line.
 */
@Composable
fun PlanRecordingRow(
    items: List<PlanRecordingItem>,
    leadingIconRes: Int? = null,
    rightTitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth is appended after it, so any width or
    // padding the caller sets is applied before the card stretches.
    LiquidGlassSurface(modifier.fillMaxWidth(), 16.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When leadingIconRes is null, both the icon and its spacer are left out, so the text
            // column starts right at the 16.dp padding edge.
            leadingIconRes?.let { iconRes ->
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    contentScale = ContentScale.Fit,
                )
                // This gap lives inside the let, so with an icon the text starts 32 + 12 = 44.dp
                // further right.
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                // isNullOrBlank treats a title like "   " the same as null, so neither the text
                // nor its trailing gap is drawn.
                if (!rightTitle.isNullOrBlank()) {
                    Text(
                        text = rightTitle,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                }
                // With an empty items list only the title, if any, and its following componentGap
                // spacer are shown.
                items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With Alignment.Top the 14.dp check mark lines up with the top of the
                        // title rather than the middle of a two-line entry.
                        Image(
                            painter = painterResource(R.drawable.plan_right),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the text whatever width is left after 14 + 8 = 22.dp,
                        // so long titles wrap instead of pushing past the card.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = item.title,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal,
                            )
                            // Copying into a local val lets the compiler smart-cast it to String
                            // for Text after the blank check.
                            val subLine = item.subLine
                            if (!subLine.isNullOrBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = subLine,
                                    color = Color.White.copy(alpha = 0.7f),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // Gap between items, none after the last one
                    if (index != items.lastIndex) {
                        // For example, three items get two gaps, placed after the first and second
                        // items.
                        Spacer(Modifier.height(AppDimens.componentGap))
                    }
                }
            }
        }
    }
}
