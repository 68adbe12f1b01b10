/*
 * Shows one AI conversation's messages as chat bubbles, taking the conversation id, source type
 * and title from navigation arguments. A launched effect first paints the locally cached tail,
 * then calls fetchDetailOnce, which merges a forced remote fetch with the cache and classifies the
 * outcome as messages, failed, empty or still generating. While the conversation is generating it
 * fetches again every two seconds, and once messages arrive with more than one page it loads the
 * remaining pages. applyMessages turns raw messages into bubbles and returns them through a
 * callback, so all screen state stays in the composable, and refresh or retry bump reloadToken to
 * restart the effect.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.data.aihistory.AiHistoryDupDiag
import com.example.dymestyandroid.data.aihistory.AiHistoryMapper
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Caps one polling run at 30 fetches with 29 waits of 2000 ms between them, so a conversation
 * still generating stops being polled after roughly 58 seconds plus request time.
 */
private const val DETAIL_GENERATING_MAX_ATTEMPTS = 30
private const val DETAIL_POLL_INTERVAL_MS = 2000L

/**
 * A missing conversation counts as still generating, as does a status of processing, in_progress
 * or in-progress in any letter case; any other status, including null or blank, means generation
 * is finished.
 */
private fun isDetailStillGenerating(conversation: AiConversationHistoryItemResp?): Boolean {
    if (conversation == null) return true
    return when {
        conversation.status.orEmpty().equals("processing", true) -> true
        conversation.status.orEmpty().equals("in_progress", true) -> true
        conversation.status.orEmpty().equals("in-progress", true) -> true
        else -> false
    }
}

private fun isUserRole(role: String): Boolean = role.equals("user", true)

private fun isAssistantRole(role: String): Boolean = role.equals("assistant", true)

@Composable
fun ConversationDetailScreen(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val context = LocalContext.current

    // A missing id becomes an empty string, which the effect below turns into the load-failed
    // state without any request.
    val conversationId = backStackEntry.arguments?.getString("conversationId") ?: ""

    val sourceTypeArg = backStackEntry.arguments?.getString("sourceType") ?: ""
    // A blank or absent source type falls back to "ai_voice", so later lookups always get a
    // non-blank value.
    val sourceType = if (sourceTypeArg.isBlank()) "ai_voice" else sourceTypeArg

    // The page bar title is read from the "tittle" argument and is empty when that argument is
    // missing.
    val title = backStackEntry.arguments?.getString("tittle") ?: ""

    // All screen state is keyed on the conversation id and source type, so opening another
    // conversation starts again from an empty, loading screen.
    var bubbles by remember(conversationId, sourceType) { mutableStateOf<List<DetailBubble>>(emptyList()) }
    var isLoading by remember(conversationId, sourceType) { mutableStateOf(true) }
    var isRefreshing by remember(conversationId, sourceType) { mutableStateOf(false) }
    var emptyState by remember(conversationId, sourceType) { mutableStateOf<DetailEmptyState?>(null) }
    // Its only job is to restart the effect below; each refresh or retry adds one.
    var reloadToken by remember(conversationId, sourceType) { mutableStateOf(0) }

    LaunchedEffect(conversationId, sourceType, reloadToken) {
        // Only a reload (token above 0) that already has bubbles shows the pull indicator; the
        // first load, or a reload from an empty page, shows the full-screen spinner instead.
        val hadContentBeforeRefresh = reloadToken > 0 && bubbles.isNotEmpty()
        if (hadContentBeforeRefresh) {
            isRefreshing = true
        } else {
            isLoading = true
        }
        if (conversationId.isBlank() || sourceType.isBlank()) {
            bubbles = emptyList()
            emptyState = DetailEmptyState.LoadFailed
            isLoading = false
            isRefreshing = false
            return@LaunchedEffect
        }

        val user = UserPrefs.loadUser(context)
        val userId = user?.id?.toString().orEmpty()

        // The cached tail is used only when nothing is on screen yet, so a refresh keeps the
        // current bubbles instead of swapping back to the cache. Messages are ordered by id, with
        // id-less ones last.
        if (userId.isNotEmpty() && bubbles.isEmpty()) {
            val cached = withContext(Dispatchers.IO) {
                AiConversationHistoryRepository.detailCachedTail(context, userId, sourceType, conversationId, DETAIL_PAGE_SIZE)
            }
            if (cached.messages.isNotEmpty()) {
                applyMessages(sourceType, conversationId, context, cached.messages.sortedBy { it.id ?: Long.MAX_VALUE }) {
                    bubbles = it
                }
                emptyState = null
                // Clearing the spinner here keeps the cached bubbles visible while the network
                // fetch below runs.
                isLoading = false
            }
        }

        // 列表页详情：生成中轮询
        var attempt = 0
        var fetch: DetailFetchResult? = fetchDetailOnce(context, sourceType, conversationId)
        // Each pass ends one of three ways: messages arrived and replace the bubbles; the fetch
        // failed or the conversation is empty, and the loop stops; or it is still generating, and
        // the loop waits and fetches again until the attempt cap.
        while (true) {
            val result = fetch
            if (result != null && result.messages.isNotEmpty()) {
                applyMessages(sourceType, conversationId, context, result.messages) {
                    bubbles = it
                }
                emptyState = null
                break
            }
            when (result?.emptyState) {
                // A failure while cached bubbles are shown keeps them and reports the error only
                // when the page would otherwise be blank.
                DetailEmptyState.LoadFailed -> {
                    if (bubbles.isEmpty()) {
                        emptyState = DetailEmptyState.LoadFailed
                    }
                    break
                }
                // A confirmed empty conversation clears any cached bubbles, because the resolved
                // result says there is nothing to show.
                DetailEmptyState.Empty -> {
                applyMessages(sourceType, conversationId, context, emptyList()) {
                        bubbles = it
                    }
                    emptyState = DetailEmptyState.Empty
                    break
                }
                else -> {
                    // Generating, or no result: the placeholder appears only when the screen is
                    // blank, and any cached bubbles stay visible while polling continues.
                    if (bubbles.isEmpty()) {
                        applyMessages(sourceType, conversationId, context, emptyList()) {
                            bubbles = it
                        }
                        emptyState = DetailEmptyState.Generating
                    }
                }
            }
            // The flags are cleared after the first pass, so the generating text or cached bubbles
            // appear during polling instead of a spinner lasting up to a minute.
            isLoading = false
            isRefreshing = false
            attempt++
            if (attempt >= DETAIL_GENERATING_MAX_ATTEMPTS) break
            delay(DETAIL_POLL_INTERVAL_MS)
            fetch = fetchDetailOnce(context, sourceType, conversationId)
        }
        // Every break lands here, so the loaders are cleared even when messages arrived on the
        // very first fetch.
        isLoading = false
        isRefreshing = false

        // Remaining pages are only loaded once messages were resolved
        val loaded = fetch?.takeIf { it.messages.isNotEmpty() }
        // Extra pages are requested only when the last fetch came from the network, reported more
        // than one page and had a signed-in user id. The repository gets the whole first-page
        // result so it knows what is already loaded.
        val loadedConversation = loaded?.conversation
        if (loaded != null && loadedConversation != null && loaded.networkOk && loaded.totalPages > 1 && userId.isNotEmpty()) {
            val remaining = withContext(Dispatchers.IO) {
                AiConversationHistoryRepository.detailRemoteRemainingAndCache(
                    context, userId, sourceType, conversationId,
                    loaded.totalPages, loaded.alreadyLoadedPages, DETAIL_PAGE_SIZE, loadedConversation,
                )
            }
            // The returned list replaces the bubbles outright, so it must hold the full
            // conversation. On failure or an empty list, the first page stays on screen.
            if (remaining.networkOk && remaining.messages.isNotEmpty()) {
                applyMessages(
                    sourceType,
                    conversationId,
                    context,
                    remaining.messages.sortedBy { it.id ?: Long.MAX_VALUE },
                ) {
                    bubbles = it
                }
            }
        }
    }

    PageScaffold(
        title = title,
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        when {
            // The screen shows a spinner while loading, a message with retry when no bubbles
            // survived filtering, and the chat list otherwise.
            isLoading -> {
                Box(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }

            bubbles.isEmpty() -> {
                // Null and Generating both fall through to the generating text, so a successful
                // fetch whose messages were all filtered out by applyMessages also shows that
                // text.
                val emptyText = when (emptyState) {
                    DetailEmptyState.LoadFailed ->
                        stringResource(R.string.assistant_conversation_detail_load_failed)
                    DetailEmptyState.Empty ->
                        stringResource(R.string.assistant_conversation_detail_empty)
                    else -> stringResource(R.string.assistant_conversation_detail_generating)
                }
                // Pull-to-refresh stays available on the empty page, so pulling and the retry
                // button both restart loading through reloadToken.
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        val next = reloadToken + 1
                        reloadToken = next
                    },
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(modifier = Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = emptyText,
                                color = Color.Gray,
                            )
                            Spacer(Modifier.height(AppDimens.componentGap))
                            TextButton(
                                onClick = {
                                    val next = reloadToken + 1
                                    reloadToken = next
                                },
                            ) {
                                Text(stringResource(R.string.common_retry))
                            }
                        }
                    }
                }
            }

            else -> {
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        val next = reloadToken + 1
                        reloadToken = next
                    },
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                ) {
                AppLazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = pageContentHorizontalPadding,
                        top = pageContentTopSpacing,
                        end = pageContentHorizontalPadding,
                        bottom = pageContentBottomPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Bubbles appear in list order, which is the id order set before
                    // applyMessages.
                    items(bubbles) { b ->
                        ChatBubble(
                            text = b.text,
                            isUser = b.isUser,
                        )
                    }
                }
                }
            }
        }
    }
}

/**
 * Makes one load attempt: it reads the cached tail, forces a remote fetch of the latest page with
 * the cached message count passed along, and resolves which list to show. The result carries
 * either non-empty messages or an empty list tagged LoadFailed, Generating or Empty.
 */
private suspend fun fetchDetailOnce(
    context: android.content.Context,
    sourceType: String,
    conversationId: String,
): DetailFetchResult {
    val user = UserPrefs.loadUser(context)
    val userId = user?.id?.toString().orEmpty()
    // With no signed-in user, no lookup is made and the result is LoadFailed, which ends the
    // screen's polling loop at once.
    if (userId.isEmpty()) {
        VoiceRtcDiag.w("ConversationHistory", "detail fetch skip: empty userId")
        return DetailFetchResult(emptyList(), DetailEmptyState.LoadFailed)
    }
    val cached = withContext(Dispatchers.IO) {
        AiConversationHistoryRepository.detailCachedTail(context, userId, sourceType, conversationId, DETAIL_PAGE_SIZE)
    }
    val remote = withContext(Dispatchers.IO) {
        AiConversationHistoryRepository.detailRemoteLatestAndCache(
            context, userId, sourceType, conversationId,
            pageSize = DETAIL_PAGE_SIZE,
            fallbackToCache = false,
            estimatedMessageCount = cached.conversation?.messageCount,
        )
    }
    // Remote conversation metadata wins; the cached copy feeds the generating check below only
    // when the remote call returned none.
    val conversation = remote.conversation ?: cached.conversation
    // A successful network call is trusted even when it returns no messages, so a server-side
    // empty list overrides the cache. Only after a network failure do partial remote messages,
    // then cached ones, fill in. Sorting by id puts id-less messages last, so ids 5, null, 3
    // become 3, 5, null.
    val msgs = when {
        remote.networkOk -> remote.messages
        remote.messages.isNotEmpty() -> remote.messages
        cached.messages.isNotEmpty() -> cached.messages
        else -> emptyList()
    }.sortedBy { it.id ?: Long.MAX_VALUE }
    VoiceRtcDiag.i(
        "ConversationHistory",
        "detail fetch $sourceType/$conversationId networkOk=${remote.networkOk} " +
            "remoteMsgs=${remote.messages.size} cachedMsgs=${cached.messages.size} " +
            "resolved=${msgs.size} totalPages=${remote.totalPages}",
    )
    // This call is diagnostics only; the label records whether the list came from the network or
    // from the fallback path.
    AiHistoryDupDiag.analyzeMessages(
        if (remote.networkOk) "ui_resolved_remote" else "ui_resolved_fallback",
        sourceType,
        conversationId,
        msgs,
    )
    msgs.forEachIndexed { i, msg ->
        VoiceRtcDiag.d(
            "ConversationHistory",
            "  detail[$i] role=${msg.role} status=${msg.status} text=${VoiceRtcDiag.preview(msg.content)}",
        )
    }
    if (msgs.isNotEmpty()) {
        // A missing page count is treated as one page, which makes the screen skip loading
        // remaining pages.
        return DetailFetchResult(
            messages = msgs,
            emptyState = null,
            totalPages = remote.totalPages ?: 1,
            alreadyLoadedPages = remote.alreadyLoadedPages,
            conversation = conversation,
            networkOk = remote.networkOk,
        )
    }
    // 网络失败：有缓存仍展示 cachedTail；无网络且无缓存 → 加载失败（空页非生成中）
    if (!remote.networkOk && cached.messages.isEmpty() && cached.conversation == null) {
        // A failed network call with nothing cached is a hard failure, not a generating or empty
        // conversation.
        return DetailFetchResult(emptyList(), DetailEmptyState.LoadFailed)
    }
    // With no messages, a null conversation counts as generating, so a successful call without
    // metadata keeps the screen polling.
    if (isDetailStillGenerating(conversation)) {
        VoiceRtcDiag.d("ConversationHistory", "detail still generating $sourceType/$conversationId")
        return DetailFetchResult(emptyList(), DetailEmptyState.Generating)
    }
    // The conversation is known and finished, yet it has no messages.
    return DetailFetchResult(emptyList(), DetailEmptyState.Empty)
}

/**
 * Converts messages to bubbles in the given order and passes them to onUpdate, which the screen
 * uses to set its state. The diagnostic call runs after the update, with (isUser, text) pairs.
 */
private fun applyMessages(
    sourceType: String,
    conversationId: String,
    context: android.content.Context,
    messages: List<AiConversationHistoryMessageResp>,
    onUpdate: (List<DetailBubble>) -> Unit,
) {
    val updated = messages.mapNotNull { msg ->
        val role = msg.role.orEmpty()
        val raw = msg.content.orEmpty()
        // Blank content never becomes a bubble, whatever the role.
        if (raw.isBlank()) return@mapNotNull null
        // Roles are compared ignoring case, and any role other than user or assistant is dropped.
        when {
            isUserRole(role) -> DetailBubble(text = raw, isUser = true)
            isAssistantRole(role) -> {
                // Hidden payloads are checked only on assistant messages; user text is shown as it
                // is.
                if (AiHistoryMapper.isHiddenHistoryPayload(raw)) return@mapNotNull null
                var text = raw
                // An interrupted assistant reply keeps its partial text with a localized suffix
                // appended.
                if (msg.status.orEmpty().equals("interrupted", true)) {
                    text += context.getString(R.string.assistant_message_interrupted_suffix)
                }
                DetailBubble(text = text, isUser = false)
            }
            else -> null
        }
    }
    onUpdate(updated)
    AiHistoryDupDiag.analyzeBubbles(
        "ui_bubbles",
        sourceType,
        conversationId,
        updated.map { it.isUser to it.text },
    )
}

/** Messages per detail page, the history pager's page size. */
private const val DETAIL_PAGE_SIZE = 50
