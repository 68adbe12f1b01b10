/*
 * Renders the chat-history search body and a single history-list card. The search body writes
 * accepted keyword edits into the caller's keyword state and reads the hint and has-hits flags
 * from state the caller supplies. Only while a search is active does it show the hint and the hit
 * list, whose taps go through openFromSearchHit with the focus manager and nav controller.
 * HistoryCard picks a display title through a fallback chain and tints its background only when
 * selected in edit mode.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils

/** 聊天记录搜索页正文：搜索框、提示文字与命中列表 */
@Composable
private fun searchScreenContent(
    context: Context,
    searchActive: Boolean,
    hits: List<AiHistorySearchHitGroup>,
    hitsLoading: Boolean,
    manager: FocusManager,
    controller: NavHostController,
    listState: LazyListState,
    keywordState: MutableState<String>,
    hintState: MutableState<String?>,
    hitsState: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The column fills the scaffold's padded area so the weighted list or placeholder below can
    // take the remaining height.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(pageContentTopSpacing))
        val keyword = keywordState.value
        // Length is measured in code points, so a character stored as a surrogate pair counts
        // once. For example, 100 emoji of two chars each (200 chars) are accepted, while 101 code
        // points are rejected and the field keeps its previous value.
        SearchBar(
            value = keyword,
            onInputChanged = { newVal ->
                // 关键字超过 100 个字符时只提示，不更新输入
                if (newVal.codePointCount(0, newVal.length) > 100) {
                    ToastUtils.showShort(context, R.string.ai_history_search_keyword_too_long)
                } else {
                    keywordState.value = newVal
                }
            },
            placeholder = stringResource(R.string.ai_history_search_placeholder),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding)
        )
        val hint = hintState.value
        // A blank or null hint is never shown, and any hint is hidden when search is inactive.
        if (!hint.isNullOrBlank() && searchActive) {
            Text(
                text = hint,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = textSecondary,
                fontSize = 13.sp
            )
        }
        // The gap is tighter during search so the hint and results sit close to the search bar.
        Spacer(modifier = Modifier.height(if (searchActive) 4.dp else 12.dp))

        if (searchActive) {
            val hasHits = hitsState.value
            // Tapping a group opens its first hit; an empty group does nothing because firstOrNull
            // yields null.
            AiHistorySearchHitsList(
                hits = hits,
                hitsLoading = hitsLoading,
                hasHits = hasHits,
                onHitClick = { hit -> openFromSearchHit(manager, controller, hit) },
                onGroupClick = { group ->
                    group.hits.firstOrNull()?.let { first ->
                        openFromSearchHit(manager, controller, first)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                listState = listState
            )
        } else {
            // The empty weighted box keeps the column's layout the same height when no search is
            // running.
            Box(modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/** 单条历史会话列表卡片 */
@Composable
internal fun HistoryCard(
    rec: AiConversationHistoryItemResp,
    editMode: Boolean,
    isSelected: Boolean,
    onClick: (String) -> Unit,
    onLongClick: () -> Unit
) {
    val untitled = stringResource(R.string.assistant_conversation_untitled)
    // The title falls back from the trimmed title to the trimmed summary, then the formatted start
    // time (or last-message time), then the untitled string. For example, a title of spaces and a
    // null summary yield the formatted time. The untitled string is a key, so a locale change
    // recomputes the title.
    val displayTitle = remember(rec.title, rec.summary, rec.startedAt, rec.lastMessageAt, untitled) {
        rec.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: rec.summary?.trim()?.takeIf { it.isNotEmpty() }
            ?: formatConversationListTimeFromIso(rec.startedAt ?: rec.lastMessageAt)
            ?: untitled
    }
    // This is an empty string when both timestamps are null or the formatter returns null.
    val timeText = remember(rec.startedAt, rec.lastMessageAt) {
        formatConversationListTimeFromIso(rec.startedAt ?: rec.lastMessageAt).orEmpty()
    }
    // The selected highlight applies only in edit mode; otherwise the card uses the normal
    // background.
    val cardBg = if (editMode && isSelected) selectedBackground else cardBackground
    // The click passes the resolved title, so the handler receives the same text the card shows.
    AppCard(
        modifier = UiUtil.noRippleCombinedClick(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onClick(displayTitle) },
            onLongClick = onLongClick
        ),
        backgroundColor = cardBg
    ) {
        // The time text is passed through the summary parameter.
        HistoryCardContent(
            editMode = editMode,
            isSelected = isSelected,
            title = displayTitle,
            summary = timeText,
            scope = this
        )
    }
}
