/*
 * Draws a collapsible card that lists the resources attached to an assistant request, with a
 * summary badge, one card per item and an optional add button. The public tray counts recordings
 * and translations from each item's resource type to build the badge text. It keeps its own
 * expanded flag in remembered state, and it reports removals by passing the tapped item's resource
 * to onRemove. The private card and waveform helpers only draw. Nothing is drawn for an empty
 * list, and the tray starts expanded.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

private val TrayShape = RoundedCornerShape(24.dp)
private val CardShape = RoundedCornerShape(20.dp)
private val Indigo50 = Color(0xFFEEF2FF)
private val Indigo100 = Color(0xFFE0E7FF)
private val Indigo500 = Color(0xFF6366F1)
/**
 * Internal visibility lets code elsewhere in the module reuse this accent colour; the other
 * colours here are private to this file.
 */
internal val Indigo600 = Color(0xFF4F46E5)
private val BorderGray = Color(0xFFE5E7EB)

/**
 * The caller owns the item list and its changes; the tray only reports clicks through onRemove and
 * onAddClick and never changes the items itself.
 */
@Composable
fun AssistantSelectedAttachmentsTray(
    items: List<AssistantAttachmentTrayItem>,
    onRemove: (RealtimeVoiceSelectedResource) -> Unit,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier,
    addEnabled: Boolean = true,
    showAddButton: Boolean = true,
) {
    // This return comes before remember, so when the list empties the expanded state leaves the
    // composition; if items arrive again the tray opens expanded, whatever the user chose before.
    if (items.isEmpty()) return

    // Uses plain remember rather than rememberSaveable, so the flag survives recomposition but not
    // recreation of the activity, and a parent cannot read or set it.
    var expanded by remember { mutableStateOf(true) }
    // Types are matched ignoring case, so "Recording" and "RECORDING" both count; an item of any
    // other type counts toward neither total.
    val recordingCount = items.count { it.resource.type.equals("recording", ignoreCase = true) }
    val translationCount = items.count { it.resource.type.equals("translation", ignoreCase = true) }
    // Chooses the badge by the counts: 2 recordings and 1 translation give the mixed string with
    // (2, 1), and 0 recordings with 3 translations give the translation string with 3. A list with
    // no items of either type falls to the recording string with a count of 0.
    val badge = when {
        recordingCount > 0 && translationCount > 0 -> stringResource(R.string.assistant_attachment_badge_mixed, recordingCount, translationCount)
        translationCount > 0 -> stringResource(R.string.assistant_attachment_badge_translation, translationCount)
        else -> stringResource(R.string.assistant_attachment_badge_recording, recordingCount)
    }

    // The caller's modifier is applied to the outer card, so the caller positions and sizes the
    // whole tray.
    GlassCard(
        modifier.fillMaxWidth(),
        24.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The bottom padding applies only while expanded, so a collapsed tray has no empty gap
            // under its header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(bottom = if (expanded) 10.dp else 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight 1 gives the badge side all the remaining width, which pushes the toggle
                // to the right edge and lets a long badge ellipsize instead of squeezing the
                // toggle.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A 999.dp corner radius is larger than any height this pill can reach, so its
                    // ends are always fully round.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Indigo50)
                            .border(1.dp, Indigo100, RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(Indigo500),
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = badge,
                            color = Indigo600,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Padding comes after the click modifier, so the padded area is part of the tap
                // target and the clip rounds it.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .noRippleClick(onClick = { expanded = !expanded })
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = stringResource(
                            if (expanded) R.string.assistant_attachment_collapse_list
                            else R.string.assistant_attachment_expand_details,
                        ),
                        color = textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    // The arrow points down while expanded and up while collapsed, which shows the
                    // direction the list will move on the next tap.
                    Icon(
                        imageVector = if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = textSecondary,
                    )
                }
            }

            // When collapsed, the list shrinks away and leaves the composition after the
            // animation, so the item cards and the add button are only composed while expanded.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each card gets its own lambda that closes over its item, so a tap on remove
                    // always reports that card's resource. There is no key, so cards are matched
                    // to items by position.
                    items.forEach { item ->
                        AttachmentTrayCard(item = item, onRemove = { onRemove(item.resource) })
                    }
                    // showAddButton removes the button entirely. addEnabled keeps it on screen,
                    // passes the flag to the click modifier and fades only the fill to 38% alpha;
                    // the border, icon and text keep full colour.
                    if (showAddButton) {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .noRippleClick(enabled = addEnabled, onClick = onAddClick),
                            shape = RoundedCornerShape(999.dp),
                            color = if (addEnabled) Indigo50 else Indigo50.copy(alpha = 0.38f),
                            border = BorderStroke(1.dp, Indigo100),
                        ) {
                            Row(
                                modifier = Modifier.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Add,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = Indigo600,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = stringResource(R.string.assistant_add_attachment),
                                    color = Indigo600,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Normal,
                                )
                            }
                        }
                    }
                    // Divider line
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color(0xFFF3F4F6)),
                    )
                }
            }
        }
    }
}

/**
 * Draws one attachment row: the waveform badge, the title on one ellipsized line, the duration
 * when there is one, and the close capsule when the item is removable.
 */
@Composable
private fun AttachmentTrayCard(
    item: AssistantAttachmentTrayItem,
    onRemove: () -> Unit,
) {
    GlassCard(
        Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weighted left side takes the space the close button does not use, so the title
            // can ellipsize instead of pushing the button off the card.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            ) {
                WaveformIcon()
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        color = textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The duration line appears only for a non-null, positive value. For example,
                    // 125000 ms becomes 125 s and is shown as 02:05. Minutes are not wrapped into
                    // hours, so 3723000 ms shows as 62:03.
                    item.durationMs?.takeIf { it > 0L }?.let { durationMs ->
                        val seconds = (durationMs / 1000L).coerceAtLeast(0L)
                        val mm = seconds / 60
                        val ss = seconds % 60
                        Text(
                            text = stringResource(R.string.assistant_attachment_duration, String.format("%02d:%02d", mm, ss)),
                            color = textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Without the removable flag no close control is drawn, so that item cannot be removed
            // from this tray.
            if (item.removable) {
                GlassCapsule(
                    Modifier
                        .size(24.dp)
                        .noRippleClick(onClick = onRemove),
                    24.dp,
                    tint = Color.White,
                ) {
                    // This icon has a content description while the other icons here pass null, so
                    // screen readers announce only the close controls.
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.voice_close),
                        modifier = Modifier.size(13.dp),
                        tint = textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed, decorative badge; it takes no input and looks the same for every attachment.
 */
@Composable
private fun WaveformIcon() {
    Row(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Indigo100),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Four bars of fixed heights make the waveform shape. Each bar is 2.5 dp wide plus 1 dp
        // padding on each side, so the group is 18 dp wide and sits centred in the 32 dp square.
        listOf(10.dp, 16.dp, 12.dp, 6.dp).forEach { h ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 1.dp)
                    .width(2.5.dp)
                    .height(h)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Indigo600),
            )
        }
    }
}
