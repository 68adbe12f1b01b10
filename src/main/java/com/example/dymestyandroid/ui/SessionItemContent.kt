/*
 * Renders one row of the chat-session list. Each call looks up a SessionList by index, builds a
 * display title and a time text, and draws a GlassCard whose body comes from sessionCardContent.
 * The tap and long-press actions are cached in the composer and rebuilt only when their inputs
 * change. Selection and edit mode live in two shared MutableState objects, so every row and every
 * action sees the same selection and mode.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

import kotlin.text.StringsKt

/**
 * Serves as the per-item content of a lazy list, which passes its item scope, the row index, the
 * composer and change flags; items must be the list the lazy list was sized from, so every index
 * resolves.
 */
class SessionItemContent(
    private val items: List<SessionList>,
    private val onOpenSession: Function1<String, Unit>,
    private val selectedIds: MutableState<Set<String>>,
    private val editMode: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `$changed` = `$changed`
        ComposerKt.sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // When the caller left the scope's change state unknown, the composer is asked and the
        // answer is recorded in $changed; the index gets the same treatment next.
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(`$this$items`)) 4
            else 2)
        }
        if ((`$changed` and 48) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // The body runs only when shouldExecute says the accumulated flags call for it; otherwise
        // skipToGroupEnd below keeps the composer's groups aligned and reuses this row's previous
        // output.
        if (`$composer`.shouldExecute((`$changed` and 147) != 146, `$changed` and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index comes from the lazy list; one outside items throws rather than rendering
            // an empty row.
            val item = items[index]
            // Closed by the endReplaceGroup after GlassCard, so the two calls must stay paired.
            `$composer`.startReplaceGroup(-1120487876)
            ComposerKt.sourceInformation(`$composer`, "CN(item)*1200@59190L397,1207@59651L148,1199@59109L737,1213@60023L3361,1196@58933L4451:AiChatScreen.kt#bnmgq5")
            // sessionCardContent drops the time line when this result is blank.
            val changedAt = formatSessionLastMessageAt(item.lastMessageAt)
            // This inner group wraps the conditional stringResource call, so the group layout is
            // the same whether or not the resource is read.
            `$composer`.startReplaceGroup(1349327941)
            ComposerKt.sourceInformation(`$composer`, "*1193@58719L49")
            val title = item.title
            // A title of "" or "   " falls back to the untitled string resource; any other title
            // is shown as it is.
            val displayTitle = if (StringsKt.isBlank(title))
                StringResources_androidKt.stringResource(
                    R.string.ai_chat_session_untitled,
                    `$composer`,
                    0
                ) else title.toString()
            `$composer`.endReplaceGroup()
            // Reading selectedIds.value during composition makes this row recompose when the
            // selection set changes.
            val isSelected = selectedIds.value.contains(item.sessionId)
            ComposerKt.sourceInformationMarkerStart(`$composer`, 1349344873, "CC(remember):AiChatScreen.kt#9igjgp")
            // Remembered slots are matched by call order, so this block and the long-click block
            // below must keep their order. The action is rebuilt when item or onOpenSession
            // changes, or on first composition, when the slot still holds Composer.Empty.
            val openInvalid = `$composer`.changed(item) or `$composer`.changed(onOpenSession)
            var openAction = `$composer`.rememberedValue()
            if (openInvalid || openAction === Composer.Empty) {
                openAction = openSessionAction(
                    item,
                    onOpenSession,
                    editMode,
                    selectedIds
                )
                `$composer`.updateRememberedValue(openAction)
            }
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerStart(`$composer`, 1349359376, "CC(remember):AiChatScreen.kt#9igjgp")
            // Keyed only on item because editMode and selectedIds are fixed state objects of this
            // instance, and editMode.value is read when the long press happens, not when the
            // lambda is built.
            val itemChanged = `$composer`.changed(item)
            var longClickAction = `$composer`.rememberedValue()
            if (itemChanged || longClickAction === Composer.Empty) {
                longClickAction = {
                    if (!editMode.value) {
                        enterEditMode(
                            editMode,
                            selectedIds,
                            item.sessionId
                        )
                    }
                }
                `$composer`.updateRememberedValue(longClickAction)
            }
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            @Suppress("UNCHECKED_CAST")
            val modifier = UiUtil.INSTANCE.noRippleCombinedClick(
                Modifier.fillMaxWidth(),
                false,
                0L,
                openAction as () -> Unit,
                longClickAction as () -> Unit,
                `$composer`,
                0x30006,
                3
            )
            // The flag after the zero values is true only for a selected row while edit mode is
            // on, so outside edit mode no row is marked even if its id is still in selectedIds.
            GlassCard(
                modifier,
                12.dp,
                0L,
                0f,
                editMode.value && isSelected,
                false,
                ComposableLambdaKt.rememberComposableLambda(
                    -384962944,
                    true,
                    sessionCardContent(
                        isSelected,
                        displayTitle,
                        changedAt,
                        editMode
                    ),
                    `$composer`,
                    54
                ),
                `$composer`,
                1572912,
                44
            )
            `$composer`.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd();
        }
    }
}

// Card body: title and last-message time, plus a selection checkbox while in edit mode.
private fun sessionCardContent(
    isSelected: Boolean,
    sessionTitle: String,
    timeText: String,
    editMode: MutableState<Boolean>
): @Composable BoxScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp, 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column the width left after the fixed 22dp check icon, so long
        // titles wrap or are cut with an ellipsis instead of pushing the icon out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = sessionTitle,
                modifier = Modifier.fillMaxWidth(),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (timeText.isNotBlank()) {
                Text(
                    text = timeText,
                    modifier = Modifier.fillMaxWidth(),
                    color = TextSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // The check icon shows only in edit mode; its on or off image follows the isSelected value
        // captured when this lambda was created.
        if (editMode.value) {
            Image(
                painter = painterResource(
                    if (isSelected) R.drawable.ic_check_on_button else R.drawable.ic_check_off
                ),
                contentDescription = if (isSelected) "selected" else "unselected",
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(22.dp)
            )
        }
    }
}
