/*
 * Shows the result of a voice schedule query as a white card with a bordered outline. The card has
 * a header with an icon, a title and an activity-count pill, followed by either an empty-state
 * message or one tappable row per item. Tapping the card or a row goes through
 * openScheduleQueryFocus. That function builds a focus off the main thread, hands it to
 * ScheduleFocusRequest, and then either runs the missing-permission callback or opens the schedule
 * page. Rows trim their optional fields so that blank values add no UI.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientActionHandler
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryItem
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult
import com.example.dymestyandroid.schedule.ScheduleFocusRequest
import com.example.dymestyandroid.schedule.resolveScheduleQueryFocus
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * QueryCardBorder outlines the outer card at full strength and each row at 60% alpha.
 */
private val QueryCardBorder = Color(0xFFE2E8F0)
private val QueryItemBg = Color(0xFFF8FAFC)
private val QueryActivitiesPillBg = Color(0xFFE8F1FF)
private val QueryActivitiesPillText = Color(0xFF5B8DEF)
private val QuerySourceBadgeBg = Color(0xFFEEF2F6)
private val QuerySourceBadgeText = Color(0xFF94A3B8)
private val QueryTitleColor = Color(0xFF051F3A)
private val QueryMetaMuted = Color(0xFF94A3B8)

@Composable
fun ScheduleQueryCard(
    result: VoiceScheduleQueryResult,
    modifier: Modifier = Modifier,
    onMissingCalendarPermission: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Binds the remembered scope, the context and the permission callback once, so card clicks and
    // row clicks follow the same path.
    fun openFocus(item: VoiceScheduleQueryItem?) {
        scope.openScheduleQueryFocus(context, item, onMissingCalendarPermission)
    }

    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, QueryCardBorder, RoundedCornerShape(20.dp))
            .clickable {
                // firstOrNull returns null for an empty list, so tapping an empty card still runs
                // the focus flow with a null item. A tap on a row is consumed by that row's own
                // clickable, so it does not also fire this handler.
                openFocus(result.items.firstOrNull())
            },
        tint = Color.White,
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
            // The count fills the pill's format argument, so three items produce the activities
            // string formatted with 3.
            ScheduleQueryCardHeader(itemCount = result.items.size)
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            if (result.items.isEmpty()) {
                Text(
                    text = stringResource(R.string.assistant_voice_schedule_query_empty),
                    color = textSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    result.items.forEach { item ->
                        ScheduleQueryCardRow(
                            item = item,
                            onClick = {
                                openFocus(item)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Offers the schedule focus, then opens the schedule page unless full calendar access is missing. */
fun CoroutineScope.openScheduleQueryFocus(
    context: Context,
    item: VoiceScheduleQueryItem?,
    onMissingCalendarPermission: (() -> Unit)? = null,
) {
    // The coroutine runs in the caller's scope. For the card this is rememberCoroutineScope, so a
    // lookup still in progress is cancelled if the card leaves composition.
    launch {
        // scheduleFocus runs on the IO dispatcher, and the code after it resumes on the scope's
        // own dispatcher. For a composition scope that is the main thread.
        val focus = withContext(Dispatchers.IO) {
            item?.let { resolveScheduleQueryFocus(context, it) }
                ?: ScheduleFocusRequest.Focus(null, java.time.LocalDate.now().toEpochDay())
        }
        // The focus is offered before the permission check, so it is queued even when the callback
        // runs instead of navigation.
        ScheduleFocusRequest.offer(focus)
        // The access check only happens when a callback is supplied. With a null callback the
        // schedule page always opens.
        if (onMissingCalendarPermission != null && !hasFullCalendarDataAccess(context)) {
            onMissingCalendarPermission()
            return@launch
        }
        RealtimeVoiceClientActionHandler.openSchedulePage(context)
    }
}

@Composable
private fun ScheduleQueryCardHeader(itemCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.icon_assistant_skill_schedule),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Text(
            text = stringResource(R.string.assistant_voice_schedule_query_title),
            modifier = Modifier.weight(1f),
            color = textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = stringResource(R.string.assistant_voice_schedule_query_activities, itemCount),
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(QueryActivitiesPillBg)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = QueryActivitiesPillText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )
    }
}

@Composable
private fun ScheduleQueryCardRow(
    item: VoiceScheduleQueryItem,
    onClick: () -> Unit,
) {
    // When the formatter returns an empty string, the whole clock-and-time line is skipped below.
    val timeRange = formatScheduleQueryRange(item.startTime, item.endTime)
    // Trimming and blank-filtering happen before uppercasing. For example " cal " becomes "CAL",
    // while null or whitespace gives null, and then no badge is drawn.
    val sourceType = item.sourceType?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
    // Blank or whitespace-only content becomes null, so no spacer or empty text line is added for
    // it.
    val content = item.content?.trim()?.takeIf { it.isNotEmpty() }
    val shape = RoundedCornerShape(20.dp)

    // Clipping comes before background and clickable, so the fill and ripple follow the rounded
    // shape. Padding is applied after clickable, so the padded margin is part of the tap target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(QueryItemBg)
            .border(1.dp, QueryCardBorder.copy(alpha = 0.6f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The badge is placed at the Box's top-end corner and overlaps the column rather than
        // taking space in the layout.
        if (sourceType != null) {
            Text(
                text = sourceType,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(999.dp))
                    .background(QuerySourceBadgeBg)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = QuerySourceBadgeText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
            )
        }
        // The 48.dp end padding keeps title and time text from running under the badge. It is
        // applied only when a badge is shown, so rows without one use the full width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = if (sourceType != null) 48.dp else 0.dp),
        ) {
            item.title?.let { title ->
                Text(
                    text = title,
                    color = QueryTitleColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            if (timeRange.isNotEmpty()) {
                // The 6.dp gap is added only when a title sits above. If the time line is the
                // first line, it starts flush at the top.
                if (item.title != null) Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative, with a null content description, and tinted with the
                    // muted meta color.
                    Icon(
                        imageVector = Icons.Outlined.AccessTime,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = QueryMetaMuted,
                    )
                    Text(
                        text = timeRange,
                        color = textSecondary,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            if (content != null) {
                // This 4.dp gap is added whenever content exists, whichever lines appear above it.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = content,
                    color = textSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
