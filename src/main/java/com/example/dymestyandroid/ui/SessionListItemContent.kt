/*
 * Shows a lazily composed list of chat sessions, each a rounded row with a title, an optional time
 * line and, in edit mode, a check icon. Edit mode and the set of selected ids are MutableState
 * objects owned by the caller. Rows read them to pick their look and write them from their click
 * handlers, so every reader recomposes when either changes. A tap either toggles selection or
 * opens the session. A long press turns edit mode on. Nothing in this file turns edit mode off or
 * clears the selection.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleCombinedClick

@Composable
internal fun SessionListItemContent(
    items: List<SessionList>,
    onOpenSession: (String) -> Unit,
    selectedIds: MutableState<Set<String>>,
    editMode: MutableState<Boolean>,
) {
    val s = items
    LazyColumn {

        // No key is passed to items, so rows are identified by their position in the list.
        items(s) { item ->
                val timeText = formatSessionLastMessageAt(item.lastMessageAt)
                // A title that is empty or only whitespace falls back to the localized untitled
                // label.
                val title = if (item.title.isBlank()) stringResource(R.string.ai_chat_session_untitled) else item.title
                // Ids can stay in the set after edit mode ends, so the background and icon check
                // editMode as well as this flag.
                val isSelected = selectedIds.value.contains(item.sessionId)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (editMode.value && isSelected) selectedBackground else cardBackground
                        )
                        .noRippleCombinedClick(
                            onClick = remember(item, onOpenSession) {
                                {
                                    // In edit mode a tap toggles the selection, otherwise it opens the session
                                    if (editMode.value) {
                                        // A new Set is assigned instead of mutating the old one,
                                        // so the state sees a changed value and recomposes. For
                                        // example, with {"a"}, tapping "a" gives {} and tapping
                                        // "b" gives {"a", "b"}.
                                        selectedIds.value = if (item.sessionId in selectedIds.value) {
                                            selectedIds.value - item.sessionId
                                        } else {
                                            selectedIds.value + item.sessionId
                                        }
                                    } else {
                                        // Outside edit mode the session id is handed to the
                                        // caller, and the selection is left untouched.
                                        onOpenSession(item.sessionId)
                                    }
                                }
                            },
                            onLongClick = remember(item) {
                                {
                                    // A long press enters edit mode with this session selected
                                    if (!editMode.value) editMode.value = true
                                    // Set addition ignores duplicates, so a long press on a row
                                    // that is already selected keeps it selected instead of
                                    // toggling it off.
                                    selectedIds.value = selectedIds.value + item.sessionId
                                }
                            }
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f lets the text column take all width left after the optional icon,
                    // so long titles ellipsize instead of pushing the icon out.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = title,
                            color = textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // A blank formatted time hides the second line, leaving the row with only
                        // the title.
                        if (timeText.isNotBlank()) {
                            Text(
                                text = timeText,
                                color = textSecondary,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                    // The check icon appears only in edit mode. Its drawable and content
                    // description both follow isSelected.
                    if (editMode.value) {
                        Image(
                            painter = painterResource(if (isSelected) R.drawable.ic_check_on_button else R.drawable.ic_check_off),
                            contentDescription = if (isSelected) "selected" else "unselected",
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .size(22.dp)
                        )
                    }
                }
            }
            
    }
}
