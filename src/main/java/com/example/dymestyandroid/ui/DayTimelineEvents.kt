/*
 * Draws each pre-laid-out event as a rounded, tappable bar placed by absolute offsets inside a
 * BoxWithConstraints. The scope's maxWidth decides how much room lies right of the time gutter,
 * and events that overlap share it. Each TimelineEventColumnLayout gives the minute range, which
 * sets the vertical position and height, and the column slot, which sets the horizontal position
 * and width. Tapping a bar writes its event into detailEvent, which the caller owns and reads. The
 * provider icon shown for each event comes from scheduleEventMailProviderIcon, using the
 * gmailBound and outlookBound flags.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
internal fun BoxWithConstraintsScope.DayTimelineEvents(
    eventLayouts: List<TimelineEventColumnLayout>,
    minuteHeight: Float,
    detailEvent: MutableState<CalendarEvent?>,
    gmailBound: Boolean,
    outlookBound: Boolean,
    context: Context
) {
    // Room left for all columns once the gutter and right padding are taken off. It is floored at
    // zero so a very narrow container never yields negative widths, and it is kept as a plain
    // Float so the column arithmetic below stays in numbers.
    val overlapEventWidth = (maxWidth - DayTimelineTimeGutterWidth - DayTimelineRightPadding)
        .coerceAtLeast(0.dp)
        .value

    eventLayouts.forEach { layout ->
        val range = layout.range
        // Ranges of zero or negative length are skipped entirely, so only positive ones reach the
        // 30-minute minimum below.
        if (range.heightMinutes <= 0f) return@forEach

        // For example, a start of 540 minutes (9:00) with minuteHeight 1.5 places the top at 810
        // dp.
        val topDp = (range.startMinFromMidnight * minuteHeight).dp
        // Short events are drawn at least 30 minutes tall so they stay readable and tappable
        val height = (range.heightMinutes.coerceAtLeast(30f) * minuteHeight).dp
        // These guards keep a columnCount of 0 from causing a divide by zero and keep an
        // out-of-range index inside its overlap group.
        val columnCount = layout.columnCount.coerceAtLeast(1)
        val columnIndex = layout.columnIndex.coerceIn(0, columnCount - 1)
        val eventWidthFraction = 1f / columnCount.toFloat()
        val eventWidth = (overlapEventWidth * eventWidthFraction).dp
        // For example, with 300 dp available, 3 columns and index 2, the width is 100 dp and the
        // offset is the gutter plus 200 dp.
        val eventOffsetX =
            DayTimelineTimeGutterWidth +
                    (overlapEventWidth * (columnIndex.toFloat() / columnCount.toFloat())).dp
        // Height is at least 30 × minuteHeight dp, so the time line is always shown once
        // minuteHeight reaches 0.6 (30 × 0.6 gives 18 dp).
        val showTextEventFormattedInfo = height >= 18.dp

        // with(UiUtil) brings noRippleClick into scope. The clip comes before the background so
        // the brush is cut to the rounded corners.
        val eventModifier = with(UiUtil) {
            Modifier
                .offset(x = eventOffsetX, y = topDp)
                .width(eventWidth)
                .height(height)
                .clip(RoundedCornerShape(8.dp))
                .background(DayTimelineEventBarBrush)
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .noRippleClick { detailEvent.value = layout.event }
        }

        Box(modifier = eventModifier, contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(start = 10.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank title falls back to the localized event string. The title's font
                    // shrinks to 16 sp on bars too short for the time line.
                    Text(
                        layout.event.title.ifBlank { context.getString(R.string.event) },
                        color = Color.White,
                        fontSize = if (showTextEventFormattedInfo) 18.sp else 16.sp,
                        maxLines = 1
                    )
                    if (showTextEventFormattedInfo) {
                        Text(
                            layout.event.formattedBegin + " - " + layout.event.formattedEnd,
                            color = Color.White,
                            fontSize = 18.sp,
                            maxLines = 1
                        )
                    }
                }
                // A null source draws no icon. GOOGLE and OUTLOOK each draw a 30 dp provider icon
                // at the trailing end of the row.
                when (scheduleEventMailProviderIcon(layout.event, gmailBound, outlookBound)) {
                    ImportedScheduleSource.GOOGLE -> Image(
                        painter = painterResource(R.drawable.gmail_day_icon),
                        contentDescription = "GmailIcon",
                        modifier = Modifier
                            .size(30.dp)
                            .aspectRatio(1f),
                        contentScale = ContentScale.FillWidth
                    )
                    ImportedScheduleSource.OUTLOOK -> Image(
                        painter = painterResource(R.drawable.outlook_day_icon),
                        contentDescription = "OutlookIcon",
                        modifier = Modifier
                            .size(30.dp)
                            .aspectRatio(1f),
                        contentScale = ContentScale.FillWidth
                    )

                    null -> Unit
                }
            }
        }
    }
}
