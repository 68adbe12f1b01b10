/*
 * Draws one row of a profile edit form: a fixed-height, full-width row with an optional divider
 * stacked below it. The title sits on the left and can carry a small red dot. The value takes the
 * remaining width, is right-aligned and cut off with an ellipsis. A 20dp slot on the right holds
 * an arrow or edit icon, and taps only register when a handler is passed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.utils.UiUtil

// One labelled row of the edit profile screen, with a title, a value,
// an optional arrow or edit icon, a required dot and a divider.
@Composable
private fun ItemRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    showArrow: Boolean = false,
    showEdit: Boolean = false,
    onClick: (() -> Unit)? = null,
    height: androidx.compose.ui.unit.Dp = com.example.dymestyandroid.ui.theme.AppDimens.listRowCompact,
    horizontalPadding: androidx.compose.ui.unit.Dp = com.example.dymestyandroid.ui.theme.AppDimens.spaceMd,
    trailingIconSpacing: androidx.compose.ui.unit.Dp = com.example.dymestyandroid.ui.theme.AppDimens.spaceSm,
    showBottomDivider: Boolean = false,
    showRequiredDot: Boolean = false
) {
    val primaryBlue = com.example.dymestyandroid.ui.theme.PrimaryBlue
    val dividerColor = com.example.dymestyandroid.ui.theme.DividerLight
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The caller's modifier goes on the outer Column, while the Row builds its own chain.
        // Inside with(UiUtil) the noRippleClick extension is in scope. The click comes before the
        // padding, so the whole row width, padding included, responds to taps.
        Row(
            modifier = with(UiUtil) {
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .background(androidx.compose.ui.graphics.Color.Transparent)
                    .noRippleClick(enabled = onClick != null) { onClick?.invoke() }
                    .padding(horizontal = horizontalPadding)
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // wrapContentWidth makes this box the size of the title text. The dot is aligned to
            // the box's top-right corner and offset 4dp right and 3dp up, so it sits just past the
            // title's last letter without changing the layout.
            Box(modifier = Modifier.wrapContentWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    text = title,
                    color = primaryBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (showRequiredDot) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 4.dp, y = (-3).dp)
                            .size(6.dp)
                            .background(com.example.dymestyandroid.ui.theme.Error, CircleShape)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Row measures its unweighted children first: the title, the 12dp gap, the icon
            // spacing and the 20dp slot. This weighted text then gets whatever width is left, so a
            // long value is shortened rather than pushing the icon off the row. A value that is
            // blank or only whitespace shows the no-content string instead.
            Text(
                text = if (value.isBlank()) stringResource(com.example.dymestyandroid.R.string.record_detail_no_content) else value,
                color = primaryBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(trailingIconSpacing))
            // The 20dp slot is kept even when no icon is shown, so values in neighbouring rows end
            // at the same spot. If both flags are true, only the arrow is drawn.
            Box(modifier = Modifier.width(20.dp), contentAlignment = Alignment.CenterEnd) {
                if (showArrow) {
                    Icon(painter = painterResource(com.example.dymestyandroid.R.drawable.ic_right), contentDescription = null, tint = primaryBlue)
                } else if (showEdit) {
                    Icon(painter = painterResource(com.example.dymestyandroid.R.drawable.ic_edit), contentDescription = null, tint = primaryBlue)
                }
            }
        }
        // The padding comes before the background, so the 1dp line is inset by horizontalPadding
        // at both ends instead of spanning the full width.
        if (showBottomDivider) {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(start = horizontalPadding, end = horizontalPadding)
                    .background(dividerColor)
            )
        }
    }
}
