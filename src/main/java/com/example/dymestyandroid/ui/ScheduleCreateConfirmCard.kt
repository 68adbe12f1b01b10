/*
 * Renders a Compose card for a schedule draft built from voice input: a date tile, the title, a
 * time range, a status chip, reminder and calendar details, and a sync footer. The draft's start
 * and end strings are parsed with VoiceSilentScheduleCreate.parseClientActionDateTime in the
 * device's default zone. The parsed LocalDateTime values feed both the date tile and
 * formatScheduleCreateTimeRange. The draft's status picks the chip's look: a FAILED chip calls
 * onConfirm when tapped, and a card whose status is ADDED runs openScheduleCreateFocus in a
 * coroutine when tapped. Three top-level helpers turn raw start and end strings into one-line
 * range labels, two of them locale-aware and one in a fixed numeric form.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateStatus
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleCreate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Colors are ARGB hex literals; the 0x0F alpha byte on CardShadow keeps the shadow at roughly six
 * percent opacity.
 */
private val CardBorder = Color(0xFFE2E8F0)
private val CardShadow = Color(0x0F051F3A)
private val TitleColor = Color(0xFF051F3A)
private val MonthBanner = Color(0xFFEA4335)
private val DateBlockBg = Color(0xFFF8FAFC)
private val MetaMuted = Color(0xFF94A3B8)
private val MetaCalendar = Color(0xFF64748B)
private val TimeColor = Color(0xFF334155)
private val StatusBg = Color(0xFFECFDF5)
private val StatusBorder = Color(0xFFA7F3D0)
private val StatusText = Color(0xFF047857)
private val CreatingBg = Color(0xFFF1F5F9)
private val CreatingBorder = Color(0xFFE2E8F0)
private val CreatingText = Color(0xFF64748B)
private val FailedBg = Color(0xFFFEF2F2)
private val FailedBorder = Color(0xFFFECACA)
private val FailedText = Color(0xFFDC2626)
private val FooterMuted = Color(0xFF94A3B8)
private val FooterIcon = Color(0xFFCBD5E1)
private val DividerMuted = Color(0xFFF1F5F9)

/**
 * Parsing and formatting run again on every recomposition, since nothing is wrapped in remember. A
 * start that cannot be parsed both hides the date tile and empties the time label.
 */
@Composable
fun ScheduleCreateConfirmCard(
    draft: VoiceScheduleCreateDraft,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Start and end are both read in the same zone, so their local date and time values can be
    // compared directly by the formatter.
    val zone = ZoneId.systemDefault()
    val start = VoiceSilentScheduleCreate.parseClientActionDateTime(draft.startTime, zone)
    val end = VoiceSilentScheduleCreate.parseClientActionDateTime(draft.endTime, zone)
    // isAllDay is compared with true, so a null flag counts as a timed event. An all-day draft
    // gets an empty label, which hides the clock row below.
    val timeLabel = formatScheduleCreateTimeRange(start, end, draft.isAllDay == true)
    // Falls back to 10 minutes when the reminder is on but has no valid lead time.
    val reminderMinutes = when {
        // A null result hides the whole reminder item and its bullet separator. A lead of 0 passes
        // the check and is shown as is, while an enabled reminder with a lead of -5 or null shows
        // 10.
        !draft.reminderEnabled -> null
        draft.reminderMinutesBefore != null && draft.reminderMinutesBefore >= 0 ->
            draft.reminderMinutesBefore
        else -> 10
    }
    // Enum entries are singletons, so identity comparison here behaves the same as equality.
    val isComplete = draft.status === VoiceScheduleCreateStatus.ADDED
    val cardShape = RoundedCornerShape(16.dp)

    // The modifier order matters. The shadow comes before clip with clip = false, so it is drawn
    // outside the rounded bounds. Clip comes before background, so the white fill follows the 16dp
    // corners. Clickable comes before padding, so the padded area also takes taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                shape = cardShape,
                clip = false,
                ambientColor = CardShadow,
                spotColor = CardShadow
            )
            .clip(cardShape)
            .background(Color.White)
            .border(1.dp, CardBorder, cardShape)
            .then(
                // Only an already added event reacts to taps.
                if (isComplete) {
                    Modifier.clickable {
                        // The call runs in a coroutine from rememberCoroutineScope, and that scope
                        // is cancelled once the card leaves the composition.
                        scope.launch {
                            openScheduleCreateFocus(context, draft)
                        }
                    }
                } else {
                    Modifier
                }
            )
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With no parsed start the tile is omitted, and the spacedBy gap does not appear
            // either, so the text column starts at the left edge.
            if (start != null) {
                ScheduleCreateDateBlock(start)
            }
            // weight(1f) gives this column whatever width is left after the 56dp date tile and the
            // 14dp gap.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 2.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The inner weight lets the status chip keep its natural width, so a long
                    // title wraps to two lines and then ellipsizes instead of squeezing the chip.
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            text = draft.title,
                            color = TitleColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        // The label is empty when start is null or the event is all-day; then the
                        // clock row and its 4dp spacer are both skipped.
                        if (timeLabel.isNotEmpty()) {
                            Spacer(Modifier.height(4.dp))
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.AccessTime,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = MetaMuted
                                )
                                Text(
                                    text = timeLabel,
                                    color = TimeColor,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                    }

                    // The chip receives onConfirm, but it connects the callback only in the FAILED
                    // state.
                    ScheduleCreateStatusPill(
                        status = draft.status,
                        onConfirm = onConfirm
                    )
                }

                Spacer(Modifier.height(10.dp))
                HorizontalDivider(
                    color = DividerMuted,
                    thickness = 1.dp
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (reminderMinutes != null) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Notifications,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MetaMuted
                            )
                            // The resource is formatted with the minute count as its argument;
                            // with the fallback above, an enabled reminder that has no valid lead
                            // shows 10 here.
                            Text(
                                text = stringResource(
                                    R.string.assistant_voice_schedule_reminder_minutes_before,
                                    reminderMinutes
                                ),
                                color = MetaMuted,
                                fontSize = 11.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // The bullet sits inside the reminder branch, so it appears only when
                        // there is a reminder item to separate from the calendar label.
                        Text(
                            text = "•",
                            color = FooterIcon,
                            fontSize = 11.sp
                        )
                    }
                    // The calendar label is shown in every status, even when the reminder item is
                    // hidden.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.CalendarMonth,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MetaMuted
                        )
                        Text(
                            text = stringResource(R.string.assistant_voice_schedule_system_calendar),
                            color = MetaCalendar,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            color = DividerMuted,
            thickness = 1.dp
        )
        Spacer(Modifier.height(10.dp))
        // The footer row lies outside the tile-and-text row, so it spans the full card width under
        // the second divider.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Icon(
                imageVector = Icons.Outlined.Lock,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = FooterIcon
            )
            Text(
                text = stringResource(R.string.assistant_voice_schedule_automated_sync),
                color = FooterMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Builds a calendar-style tile for the start date with a red month strip, the day number and the
 * abbreviated weekday, all formatted in the default locale.
 */
@Composable
private fun ScheduleCreateDateBlock(start: LocalDateTime) {
    val locale = Locale.getDefault()
    // Uppercasing uses the same locale as the formatter, so locale-specific casing rules apply to
    // the month abbreviation.
    val month = start.format(DateTimeFormatter.ofPattern("MMM", locale)).uppercase(locale)
    val day = start.format(DateTimeFormatter.ofPattern("d", locale))
    val dow = start.format(DateTimeFormatter.ofPattern("EEE", locale))
    val shape = RoundedCornerShape(12.dp)
    // The width is fixed at 56dp, so longer month or weekday abbreviations rely on maxLines = 1
    // rather than widening the tile. Clip comes before background so both inner bands stay inside
    // the 12dp corners.
    Column(
        modifier = Modifier
            .width(56.dp)
            .clip(shape)
            .border(1.dp, CardBorder.copy(alpha = 0.8f), shape)
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The banner's own fillMaxWidth and background paint a full-width red strip across the top
        // of the tile, above the lighter day and weekday area.
        Text(
            text = month,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(MonthBanner)
                .padding(vertical = 4.dp),
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DateBlockBg)
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = day,
                color = TitleColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 22.sp,
                maxLines = 1
            )
            Text(
                text = dow,
                color = MetaMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.4.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Maps the draft status to a chip. ADDED shows a green chip with a check icon, FAILED shows a red
 * chip that can be tapped, and PENDING and CREATING share one grey chip with no action.
 */
@Composable
private fun ScheduleCreateStatusPill(
    status: VoiceScheduleCreateStatus,
    onConfirm: () -> Unit
) {
    when (status) {
        VoiceScheduleCreateStatus.ADDED -> {
            StatusChip(
                text = stringResource(R.string.assistant_voice_schedule_added),
                textColor = StatusText,
                bgColor = StatusBg,
                borderColor = StatusBorder,
                icon = {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = StatusText
                    )
                }
            )
        }
        VoiceScheduleCreateStatus.FAILED -> {
            // The clip comes before clickable so the press ripple stays inside the pill outline; a
            // tap calls onConfirm.
            StatusChip(
                text = stringResource(R.string.assistant_voice_schedule_confirm_retry),
                textColor = FailedText,
                bgColor = FailedBg,
                borderColor = FailedBorder,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .clickable { onConfirm() }
            )
        }
        VoiceScheduleCreateStatus.PENDING,
        VoiceScheduleCreateStatus.CREATING -> {
            StatusChip(
                text = stringResource(R.string.assistant_voice_schedule_creating),
                textColor = CreatingText,
                bgColor = CreatingBg,
                borderColor = CreatingBorder
            )
        }
    }
}

/**
 * The 999dp radius is far larger than half the chip's height, and Compose clamps corner sizes to
 * fit, so both ends come out fully round. The caller's modifier comes first, so a clickable passed
 * in also covers the chip's padding.
 */
@Composable
private fun StatusChip(
    text: String,
    textColor: Color,
    bgColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    icon: @Composable (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(bgColor)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Only the ADDED chip passes an icon; the others render text alone, with no leading gap.
        icon?.invoke()
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Produces the compact label under the card title. It returns an empty string for a null start or
 * an all-day event, and only the start time when the end is missing or equal to the start. A
 * same-day end is shown as a time only, and any other end also gets month and day. In an English
 * locale, 9:00 to 10:30 on one day gives "9:00 AM – 10:30 AM", while an end at 1:00 on a later day
 * gives "9:00 AM – Jan 2, 1:00 AM".
 */
fun formatScheduleCreateTimeRange(
    start: LocalDateTime?,
    end: LocalDateTime?,
    isAllDay: Boolean
): String {
    if (start == null) return ""
    if (isAllDay) return ""
    val locale = Locale.getDefault()
    val timeFormat = DateTimeFormatter.ofPattern("h:mm a", locale)
    val viewFormat = DateTimeFormatter.ofPattern("MMM d, h:mm a", locale)
    val startLabel = start.format(timeFormat)
    if (end == null || end == start) return startLabel
    // Only the calendar dates are compared here, so an end just past midnight already takes the
    // longer format.
    val endLabel = if (start.toLocalDate() == end.toLocalDate()) {
        end.format(timeFormat)
    } else {
        end.format(viewFormat)
    }
    return "$startLabel – $endLabel"
}

/**
 * Produces a long label with the year and a literal "at" on both ends, even when start and end
 * fall on the same day. A null or unparseable start returns an empty string, while an end that
 * cannot be parsed just drops the label to the start alone.
 */
fun formatScheduleRange(startRaw: String?, endRaw: String?): String {
    val zone = ZoneId.systemDefault()
    val start = VoiceSilentScheduleCreate.parseClientActionDateTime(startRaw, zone)
        ?: return ""
    val end = VoiceSilentScheduleCreate.parseClientActionDateTime(endRaw, zone)
    val viewFormat = DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
    val startLabel = start.format(viewFormat)
    return if (end != null && end != start) {
        "$startLabel – ${end.format(viewFormat)}"
    } else {
        startLabel
    }
}

/**
 * Delegates directly to formatScheduleRange, so both functions always give the same text.
 */
fun formatScheduleCreateRange(startRaw: String?, endRaw: String?): String =
    formatScheduleRange(startRaw, endRaw)

/**
 * Uses Locale.ROOT with a 24-hour pattern, so the output does not change with the device language.
 * For example, 2:05 PM on the 3rd of the month becomes "yyyy-MM-03 14:05" with the year and month
 * filled in. A null or unparseable start again returns an empty string.
 */
fun formatScheduleQueryRange(startRaw: String?, endRaw: String?): String {
    val zone = ZoneId.systemDefault()
    val start = VoiceSilentScheduleCreate.parseClientActionDateTime(startRaw, zone)
        ?: return ""
    val end = VoiceSilentScheduleCreate.parseClientActionDateTime(endRaw, zone)
    val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
    val startLabel = start.format(f)
    return if (end != null && end != start) {
        "$startLabel – ${end.format(f)}"
    } else {
        startLabel
    }
}
