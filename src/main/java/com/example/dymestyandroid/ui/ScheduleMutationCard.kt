/*
 * Renders a chat card that walks a schedule update or delete draft through picking candidates,
 * confirming them, applying them and showing the outcome. ScheduleMutationCard branches on
 * draft.status. The pick stage lists every candidate with toggles, the confirm stage shows one
 * summary line per item, the applying stage shows previews, and the last four statuses hand off to
 * MutationResultBody, which adds a badge and a footnote. The card keeps no state of its own: every
 * tap leaves through a callback, and the card only redraws from whatever draft the caller passes
 * next. All time text comes from formatMutationTime or formatMutationTimeFromChanges, which parse
 * through VoiceSilentScheduleCreate and share formatRange.
 */
package com.example.dymestyandroid.ui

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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.ScheduleMutationAction
import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.ScheduleMutationItem
import com.example.dymestyandroid.ai.realtime.ScheduleMutationStatus
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleCreate
import com.example.dymestyandroid.ai.realtime.selectedItems
import com.example.dymestyandroid.ai.realtime.selectionKey
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.colorF1F4F9
import com.example.dymestyandroid.ui.theme.colorF9FAFC
import com.example.dymestyandroid.ui.theme.color5E5F61
import com.example.dymestyandroid.ui.theme.primaryBlue
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Palette for every composable in this file, referenced by name only. Several entries hold
 * identical values (CardBorder and SelectBorder, TitleColor and Navy, RoseBorder and FailedBorder,
 * SelectBg and StrikeBoxBg), so editing one does not change its twin.
 */
private val CardBorder = Color(0xFFE2E8F0)
private val CardShadow = Color(0x0F051F3A)
private val TitleColor = Color(0xFF051F3A)
private val Muted = Color(0xFF64748B)
private val Hint = Color(0xFF94A3B8)
private val Accent = Color(0xFF3B82F6)
private val RoseBg = Color(0xFFFFF1F2)
private val RoseText = Color(0xFFE11D48)
private val RoseBorder = Color(0xFFFECACA)
private val GreenBg = Color(0xFFECFDF5)
private val GreenText = Color(0xFF047857)
private val GreenBorder = Color(0xFFA7F3D0)
private val FailedBg = Color(0xFFFEF2F2)
private val FailedText = Color(0xFFDC2626)
private val FailedBorder = Color(0xFFFECACA)
private val SelectBg = Color(0xFFF8FAFC)
private val SelectBorder = Color(0xFFE2E8F0)
private val SelectActiveBorder = Color(0xFF3B82F6)
private val StrikeBoxBg = Color(0xFFF8FAFC)
private val StrikeBoxBorder = Color(0xFFC7D2FE)
private val Navy = Color(0xFF051F3A)

/**
 * Stateless entry point: the caller must change draft.status or draft.selectedItemKeys for the
 * card to move on. actionsEnabled is passed to the candidate rows and to the cancel and confirm
 * pills of the pick and confirm stages.
 */
@Composable
fun ScheduleMutationCard(
    draft: ScheduleMutationDraft,
    onToggleItem: (String) -> Unit,
    onConfirmPick: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    actionsEnabled: Boolean = true
) {
    // Any action other than DELETE is treated as an update, which decides the title, the icon, the
    // tint and whether proposed changes are shown.
    val isDelete = draft.action == ScheduleMutationAction.DELETE
    val titleRes =
        if (isDelete) R.string.assistant_schedule_mutation_delete_title else R.string.assistant_schedule_mutation_update_title
    // Computed once per recomposition and shared by the confirm, applying and result stages. The
    // pick stage reads draft.items directly instead, so unselected candidates stay visible there.
    val selected = draft.selectedItems()
    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, CardBorder, RoundedCornerShape(20.dp)),
        tint = Color.White
    ) {
        Column(Modifier.padding(16.dp)) {
            when (draft.status) {
                ScheduleMutationStatus.PENDING_PICK -> {
                    MutationCardHeader(stringResource(titleRes), isDelete)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.assistant_schedule_mutation_pick_hint),
                        color = Muted,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                    // Every candidate is drawn whether selected or not. The key from selectionKey
                    // is both the membership test and the value sent back by onToggleItem, so it
                    // must match the form stored in draft.selectedItemKeys.
                    draft.items.forEach { item ->
                        val key = item.selectionKey()
                        val isSelected = key in draft.selectedItemKeys
                        MutationCandidateRow(
                            item = item,
                            selected = isSelected,
                            onClick = { onToggleItem(key) },
                            enabled = actionsEnabled
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap)) {
                        MutationTextButton(
                            text = stringResource(R.string.common_cancel),
                            filled = false,
                            modifier = Modifier.weight(1f),
                            enabled = actionsEnabled,
                            onClick = onCancel
                        )
                        // Confirm stays disabled while the selection is empty, so this button
                        // never fires onConfirmPick with zero keys chosen.
                        MutationTextButton(
                            text = stringResource(R.string.common_confirm),
                            filled = true,
                            modifier = Modifier.weight(1f),
                            enabled = actionsEnabled && draft.selectedItemKeys.isNotEmpty(),
                            onClick = onConfirmPick
                        )
                    }
                }

                // No MutationCardHeader here; MutationConfirmBody draws its own icon and
                // explanatory text instead.
                ScheduleMutationStatus.PENDING_CONFIRM -> {
                    MutationConfirmBody(list = selected, isDelete = isDelete)
                    Spacer(Modifier.height(AppDimens.componentGap))
                    Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap)) {
                        MutationTextButton(
                            text = stringResource(R.string.common_cancel),
                            filled = false,
                            modifier = Modifier.weight(1f),
                            enabled = actionsEnabled,
                            onClick = onCancel
                        )
                        MutationTextButton(
                            text = stringResource(R.string.common_confirm),
                            filled = true,
                            modifier = Modifier.weight(1f),
                            enabled = actionsEnabled,
                            onClick = onConfirm
                        )
                    }
                }

                // Previews are never struck while applying, and showChanges is on for updates, so
                // the proposed title and time appear. No buttons are drawn, so this stage offers
                // no cancel.
                ScheduleMutationStatus.APPLYING -> {
                    MutationCardHeader(stringResource(titleRes), isDelete)
                    Spacer(Modifier.height(AppDimens.componentGap))
                    selected.forEach { item ->
                        MutationEventPreview(
                            item = item,
                            struck = false,
                            showChanges = !isDelete
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.assistant_schedule_mutation_applying),
                        color = Muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal
                    )
                }

                // These four statuses share one layout; MutationResultBody varies only the badge,
                // the strike-through, the shown fields and the footnote among them.
                ScheduleMutationStatus.UPDATED,
                ScheduleMutationStatus.REMOVED,
                ScheduleMutationStatus.FAILED,
                ScheduleMutationStatus.CANCELLED -> {
                    MutationResultBody(
                        draft = draft,
                        list = selected,
                        isDelete = isDelete,
                        onRetry = onRetry
                    )
                }
            }
        }
    }
}

/**
 * Prints one "time · title" line per chosen item below a body text picked by isDelete. A delete
 * shows the item's current values, and an update prefers the values in item.changes, falling back
 * field by field.
 */
@Composable
private fun MutationConfirmBody(list: List<ScheduleMutationItem>, isDelete: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(
            painter = painterResource(R.drawable.auto_awesome_img),
            contentDescription = null,
            modifier = Modifier.size(46.dp),
            tint = Accent
        )
        Text(
            text = stringResource(
                if (isDelete) R.string.assistant_schedule_mutation_delete_confirm_body
                else R.string.assistant_schedule_mutation_update_confirm_body
            ),
            color = Muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal
        )
    }
    Spacer(Modifier.height(8.dp))
    list.forEachIndexed { index, item ->
        if (index > 0) Spacer(Modifier.height(6.dp))
        // takeIf acts on the nullable changes title: for an update it keeps changes.title, which
        // may be null, and for a delete it yields null. Either null falls through to item.title,
        // so an update with no new title shows the current one.
        val itemTitle =
            item.changes?.title.takeIf { !isDelete }
                ?: item.title
        // A null or blank title becomes an em dash. If the time is also empty the line reads " ·
        // —", because the separator is always printed.
        val displayTitle = itemTitle?.takeIf { it.isNotBlank() } ?: "—"
        // For updates the time comes from formatMutationTimeFromChanges, so a change that moves
        // only the end still shows the original start.
        val timeLine =
            if (isDelete) formatMutationTime(item)
            else formatMutationTimeFromChanges(item)
        Text(
            text = "$timeLine \u00b7 $displayTitle",
            color = TitleColor,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
    }
}

/**
 * Result layout: a header row with an icon tile and title on the left and the status badge on the
 * right, then one preview per selected item, then a footnote chosen by status. Only the four final
 * statuses reach it, so the else branch draws nothing.
 */
@Composable
private fun MutationResultBody(
    draft: ScheduleMutationDraft,
    list: List<ScheduleMutationItem>,
    isDelete: Boolean,
    onRetry: () -> Unit
) {
    val titleRes =
        if (isDelete) R.string.assistant_schedule_mutation_delete_title else R.string.assistant_schedule_mutation_update_title
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Delete results use the neutral theme pair colorF1F4F9 and color5E5F61 for the tile;
            // update results use GreenBg and GreenText.
            val bgColor = if (isDelete) colorF1F4F9 else GreenBg
            val iconTint = if (isDelete) color5E5F61 else GreenText
            Row(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bgColor),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (isDelete) Icons.Outlined.DeleteOutline else Icons.Outlined.EditCalendar,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = iconTint
                )
            }
            Text(
                text = stringResource(titleRes),
                color = TitleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal
            )
        }
        MutationBadge(draft.status)
    }
    Spacer(Modifier.height(AppDimens.componentGap))
    // Items are struck only when REMOVED. Changes are shown only for an UPDATED update, so a
    // FAILED or CANCELLED update previews the original title and time, not the proposed ones.
    list.forEach { item ->
        MutationEventPreview(
            item = item,
            struck = draft.status == ScheduleMutationStatus.REMOVED,
            showChanges = !isDelete && draft.status == ScheduleMutationStatus.UPDATED
        )
        Spacer(Modifier.height(8.dp))
    }
    Spacer(Modifier.height(4.dp))
    when (draft.status) {
        ScheduleMutationStatus.UPDATED ->
            ResultFootnote(
                text = stringResource(R.string.assistant_schedule_mutation_update_success),
                success = true
            )

        ScheduleMutationStatus.REMOVED ->
            ResultFootnote(
                text = stringResource(R.string.assistant_schedule_mutation_delete_success),
                success = true
            )

        ScheduleMutationStatus.FAILED -> {
            // draft.errorMessageRes, when present, replaces the generic failure text.
            // stringResource is resolved inside let during composition.
            val msg =
                draft.errorMessageRes?.let { res -> stringResource(res) }
                    ?: stringResource(R.string.assistant_schedule_mutation_failed)
            ResultFootnote(text = msg, success = false)
            Spacer(Modifier.height(AppDimens.componentGap))
            // Retry is the only action offered after a result and spans the full width.
            MutationTextButton(
                text = stringResource(R.string.assistant_voice_schedule_confirm_retry),
                filled = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = onRetry
            )
        }

        ScheduleMutationStatus.CANCELLED ->
            ResultFootnote(
                text = stringResource(R.string.assistant_schedule_mutation_cancelled),
                success = false
            )

        else -> Unit
    }
}

/**
 * Picks the label, background, text and border colours per status and destructures them, which
 * relies on Quad exposing four component functions. Any other status returns early and draws no
 * badge.
 */
@Composable
private fun MutationBadge(status: ScheduleMutationStatus) {
    val (labelRes, bg, text, border) = when (status) {
        ScheduleMutationStatus.UPDATED -> Quad(
            R.string.assistant_schedule_mutation_badge_updated,
            GreenBg,
            GreenText,
            GreenBorder
        )

        ScheduleMutationStatus.REMOVED -> Quad(
            R.string.assistant_schedule_mutation_badge_removed,
            colorF9FAFC,
            color5E5F61,
            color5E5F61
        )

        ScheduleMutationStatus.FAILED -> Quad(
            R.string.assistant_schedule_mutation_badge_failed,
            FailedBg,
            FailedText,
            FailedBorder
        )

        ScheduleMutationStatus.CANCELLED -> Quad(
            R.string.assistant_schedule_mutation_cancelled,
            SelectBg,
            Muted,
            SelectBorder
        )

        else -> return
    }
    // For REMOVED the pill is a LiquidGlassSurface given Color.White, a 999.dp radius and the
    // chosen border; the bg value from the Quad is not passed to it.
    if (status == ScheduleMutationStatus.REMOVED) {
        LiquidGlassSurface(
            Modifier.border(1.dp, border, RoundedCornerShape(999.dp)),
            999.dp,
            Color.White
        ) {
            Text(
                text = stringResource(labelRes),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                color = text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal
            )
        }
    } else {
        // Modifier order matters here. Clipping before background keeps the fill inside the
        // rounded shape, and padding after border puts the spacing inside the outline. The 999.dp
        // radius is clamped to half the height, which gives round ends.
        Text(
            text = stringResource(labelRes),
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(999.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = text,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * success adds a check icon and colours the text Accent. Anything else, including a cancellation,
 * gets FailedText with no icon.
 */
@Composable
private fun ResultFootnote(text: String, success: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (success) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Accent
            )
        }
        Text(
            text = text,
            color = if (success) Accent else FailedText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Used by the pick and applying stages. A delete gets DeleteOutline tinted RoseText, and an update
 * gets EditCalendar tinted Accent.
 */
@Composable
private fun MutationCardHeader(title: String, isDelete: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(
            imageVector = if (isDelete) Icons.Outlined.DeleteOutline else Icons.Outlined.EditCalendar,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (isDelete) RoseText else Accent
        )
        Text(
            text = title,
            color = TitleColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Selection is shown only by the border, 2.dp SelectActiveBorder versus 1.dp SelectBorder. With
 * enabled false, clicks are ignored but the row looks unchanged.
 */
@Composable
private fun MutationCandidateRow(
    item: ScheduleMutationItem,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    val shape = RoundedCornerShape(20.dp)
    LiquidGlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) SelectActiveBorder else SelectBorder,
                shape = shape
            )
            .clickable(enabled = enabled, onClick = onClick),
        tint = Color.White
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            // Blank or null titles show an em dash, and long titles are cut to two lines with an
            // ellipsis.
            val title = item.title?.takeIf { it.isNotBlank() } ?: "—"
            Text(
                text = title,
                color = TitleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The time line and its spacer are skipped when formatMutationTime returns an empty
            // string, which happens when no start time parses.
            val time = formatMutationTime(item)
            if (time.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(time, color = Hint, fontSize = 12.sp)
            }
            // Content appears only when non-blank and is clipped to a single line.
            item.content?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = it,
                    color = Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * The title takes weight(1f), so the sourceType chip keeps its natural width while the title
 * ellipsizes. struck greys the title and draws a line through both title and time.
 */
@Composable
private fun MutationEventPreview(
    item: ScheduleMutationItem,
    struck: Boolean,
    showChanges: Boolean = false
) {
    LiquidGlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, StrikeBoxBorder, RoundedCornerShape(20.dp)),
        tint = Color.White
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With showChanges, a non-null changes.title wins; otherwise, and when it is null,
                // the current item.title is used.
                val title =
                    (if (showChanges) item.changes?.title else null)
                        ?: item.title
                Text(
                    text = title?.takeIf { it.isNotBlank() } ?: "—",
                    modifier = Modifier.weight(1f),
                    color = if (struck) Hint else TitleColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textDecoration = if (struck) TextDecoration.LineThrough else TextDecoration.None
                )
                // The source chip is drawn only for a non-blank sourceType, with an 8.dp gap
                // before it.
                item.sourceType?.takeIf { it.isNotBlank() }?.let { src ->
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = src,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(SelectBg)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Hint,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
            }
            // Changed times are used only when showChanges is on and changes exists; otherwise the
            // item's current range is shown.
            val timeText =
                if (showChanges && item.changes != null) formatMutationTimeFromChanges(item)
                else formatMutationTime(item)
            if (timeText.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = timeText,
                    color = Hint,
                    fontSize = 12.sp,
                    textDecoration = if (struck) TextDecoration.LineThrough else TextDecoration.None
                )
            }
        }
    }
}

/**
 * A fixed 40.dp pill whose corner radius is half its height, which gives fully round ends. filled
 * changes only the text colour, primaryBlue versus TitleColor, and a disabled pill shows Hint
 * regardless of filled.
 */
@Composable
private fun MutationTextButton(
    text: String,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val pillHeight = 40.dp
    LiquidGlassSurface(
        modifier
            .height(pillHeight)
            .clickable(enabled = enabled, onClick = onClick),
        pillHeight / 2
    ) {
        // Upper-cases only the first character using the default locale: "cancel" becomes
        // "Cancel", "Confirm" is unchanged and an empty string stays empty. wrapContentHeight
        // centres the single line inside the fixed height.
        Text(
            text = text.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() },
            modifier = Modifier
                .fillMaxWidth()
                .height(pillHeight)
                .wrapContentHeight(Alignment.CenterVertically),
            color = if (!enabled) Hint else if (filled) primaryBlue else TitleColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

// ═══════════════════════════════════════════════════════════════
// Helper functions
// ═══════════════════════════════════════════════════════════════

private fun formatMutationTime(item: ScheduleMutationItem?): String {
    // A null item yields an empty string. Both ends are parsed in the device's default zone, and
    // formatRange decides what is printed.
    if (item == null) return ""
    val zone = ZoneId.systemDefault()
    return formatRange(
        start = VoiceSilentScheduleCreate.parseClientActionDateTime(item.startTime, zone),
        end = VoiceSilentScheduleCreate.parseClientActionDateTime(item.endTime, zone)
    )
}

/**
 * Each field falls back on its own: changes.startTime if non-null else item.startTime, and the
 * same for the end. With changes null this gives the same result as formatMutationTime.
 */
private fun formatMutationTimeFromChanges(item: ScheduleMutationItem): String {
    val zone = ZoneId.systemDefault()
    val st = item.changes?.startTime ?: item.startTime
    val et = item.changes?.endTime ?: item.endTime
    return formatRange(
        start = VoiceSilentScheduleCreate.parseClientActionDateTime(st, zone),
        end = VoiceSilentScheduleCreate.parseClientActionDateTime(et, zone)
    )
}

/**
 * An unparsed start hides the whole range even if the end parsed; a missing end prints the start
 * alone. Example: 09:00 to 10:30 on one day prints two full stamps joined by " – ", repeating the
 * date on both sides.
 */
private fun formatRange(start: LocalDateTime?, end: LocalDateTime?): String {
    if (start == null) return ""
    // A new formatter is built on every call, using the all-numeric "yyyy-MM-dd HH:mm" pattern.
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault())
    return if (end != null) {
        "${start.format(fmt)} – ${end.format(fmt)}"
    } else {
        start.format(fmt)
    }
}

/** Four values of one badge, destructured by [MutationBadge]. */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
