/*
 * Renders one message row: an icon with an optional round badge on its top-right corner, then a
 * column holding a one-line title, a content text that can be expanded, and a footer with the time
 * and an expand/collapse toggle. Two state values, both keyed on the content string, drive the
 * toggle. Text layout reports whether the collapsed content overflows, which decides whether the
 * toggle is shown. Tapping the toggle switches between a two-line ellipsized view and an unlimited
 * view.
 */
package com.example.dymestyandroid.ui.components.layout

import androidx.compose.foundation.Image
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.error
import com.example.dymestyandroid.ui.theme.textDarkGray
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/**
 * Every styling, spacing and badge parameter has a default, so callers must pass only title,
 * content and time.
 */
@Composable
fun MessageItemLayout(
    title: String,
    content: String,
    time: String,
    modifier: Modifier = Modifier,
    showBadge: Boolean = false,
    badgeColor: Color = error,
    badgeSize: Dp = 8.dp,
    titleStyle: TextStyle = TextStyle(color = textDarkGray, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    contentStyle: TextStyle = TextStyle(color = textSecondary, fontSize = 14.sp),
    timeStyle: TextStyle = TextStyle(color = textSecondary, fontSize = 12.sp),
    horizontalPadding: Dp = 12.dp,
    verticalPadding: Dp = 12.dp,
    spacing: Dp = 8.dp,
    titleSpacing: Dp = 4.dp,
    contentSpacing: Dp = 6.dp
) {
    // Keyed on content so a new message string resets the item to collapsed instead of keeping the
    // expanded state left by earlier text.
    var isContentExpanded by remember(content) { mutableStateOf(false) }
    // Starts false and becomes true only after the content text is first laid out, so the toggle
    // appears one recomposition after overflowing text is measured.
    var showExpandIcon by remember(content) { mutableStateOf(false) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The fixed 30 dp box gives the badge the icon's bounds to align against, not the bounds
        // of the whole row.
        Box(
            modifier = Modifier.size(30.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_message),
                contentDescription = "meesage",
                modifier = Modifier
                    .fillMaxSize()
            )

            if (showBadge) {
                // Declared after the Image so it is drawn on top of it, at the box's top-right
                // corner.
                Box(
                    modifier = Modifier
                        .size(badgeSize)
                        .background(badgeColor, CircleShape)
                        .align(Alignment.TopEnd)
                )
            }
        }
        Spacer(
            modifier = Modifier
                .width(8.dp)
        )
        // weight(1f) gives the column all the width left after the 30 dp icon and the 8 dp spacer,
        // so long text wraps instead of widening the row.
        Column(
            modifier = Modifier
                .weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // A blank title, such as "" or "   ", is replaced with the fixed text "Notification".
            Text(
                text = if (title.isBlank()) "Notification" else title,
                style = titleStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(modifier = Modifier.height(titleSpacing))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Collapsed, the text shows at most two lines ending in an ellipsis; expanded, its
                // line count is unlimited.
                Text(
                    text = content,
                    style = contentStyle,
                    overflow = if (isContentExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                    maxLines = if (isContentExpanded) Int.MAX_VALUE else 2,
                    onTextLayout = { textLayoutResult ->
                        // Cập nhật state khi Text được vẽ
                        // Chỉ kiểm tra overflow khi đang ở trạng thái collapsed
                        if (!isContentExpanded) {
                            // While expanded with Int.MAX_VALUE lines, hasVisualOverflow would be
                            // false, which would hide the toggle and leave no way to collapse.
                            // Content that fits in two lines keeps the toggle hidden.
                            showExpandIcon = textLayoutResult.hasVisualOverflow
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                )
            }

            Spacer(modifier = Modifier.height(contentSpacing))

            // SpaceBetween keeps the time at the start and pushes the toggle to the far end, 10 dp
            // in from the right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = time,
                    style = timeStyle,
                )
                if (showExpandIcon) {
                    Image(
                        painter = painterResource(
                            id = if (isContentExpanded) R.drawable.up else R.drawable.down
                        ),
                        contentDescription = if (isContentExpanded) "Collapse" else "Expand",
                        modifier = Modifier
                            .size(16.dp)
                            .noRippleClick {
                                // Flipping this recomposes the content Text with the other
                                // maxLines and overflow, and swaps the up and down icon and its
                                // description.
                                isContentExpanded = !isContentExpanded
                            }
                    )
                }
            }
        }
    }
}
