package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Thin accessors that read or write a single Compose state holder, so the search logic below reads
 * its inputs and writes its outputs only through these calls.
 */
private fun getSearchKeyword(state: MutableState<String>): String = state.value
private fun getRemoteHits(state: MutableState<List<AiConversationHistorySearchHitResp>>) = state.value

private fun getRemoteSearchLoading(state: MutableState<Boolean>) = state.value
private fun setRemoteSearchLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getRemoteSearchLoadingMore(state: MutableState<Boolean>) = state.value
private fun setRemoteSearchLoadingMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getRemoteSearchError(state: MutableState<String?>) = state.value
private fun getRemoteSearchHasMore(state: MutableState<Boolean>) = state.value
private fun setRemoteSearchHasMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getRemoteSearchPage(state: MutableState<Int>) = state.value
private fun setRemoteSearchPage(state: MutableState<Int>, v: Int) { state.value = v }
private fun getSearchPending(state: MutableState<Boolean>) = state.value
private fun setSearchPending(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getSearchJob(state: MutableState<Job?>) = state.value

private fun openFromSearchHit(
    focusManager: FocusManager,
    navController: NavHostController,
    r: AiConversationHistorySearchHitResp
) {
    val st = r.sourceType.orEmpty()
    val cid = r.conversationId.orEmpty()
    // A hit without both a source type and a conversation id is ignored entirely: focus is not
    // cleared and no navigation happens.
    if (st.isBlank() || cid.isBlank()) return
    // A missing or whitespace-only chat type falls back on the source type. For example, chatType
    // null with sourceType "AI_Voice" gives "voice", and any other source type gives "text".
    val ct = r.chatType?.trim().orEmpty().ifEmpty {
        if (st.equals("ai_voice", ignoreCase = true)) "voice" else "text"
    }
    // Message ids of zero or below count as no anchor.
    val anchor = r.messageId?.takeIf { it > 0L }
    focusManager.clearFocus()
    val prev = navController.previousBackStackEntry
    val prevRoute = prev?.destination?.route.orEmpty()
    // Coming from the assistant: hand the session back through its saved state instead of opening a new screen.
    if (prevRoute.startsWith("intelligentAssistant")) {
        // The previous entry is non-null here, because its route was non-empty. An absent anchor
        // is stored as 0L, matching the filter above.
        prev?.savedStateHandle?.run {
            set("assistantResumeSessionId", cid)
            set("assistantResumeChatType", ct)
            set("assistantResumeSourceType", st)
            set("assistantResumeWithoutCreate", true)
            set("assistantResumeAnchorMessageId", anchor ?: 0L)
        }
        // Popping returns to the existing assistant screen, which receives the keys written just
        // above.
        navController.popBackStack()
    } else {
        // The anchor parameter is added to the route only when a positive message id exists.
        val anchorQ = if (anchor != null) "&anchorMessageId=$anchor" else ""
        // Each value is Uri-encoded so that characters such as '&' or spaces in an id cannot split
        // the route's query string.
        navController.navigate(
            "intelligentAssistant?autoStart=0&sessionId=${Uri.encode(cid)}" +
                "&chatType=${Uri.encode(ct)}&sourceType=${Uri.encode(st)}&resume=1$anchorQ"
        )
    }
}

/**
 * Runs one page of a remote search. With append false it replaces the current hits; with append
 * true it merges the requested page into the existing hits.
 */
private fun runRemoteSearch(
    context: Context,
    scope: CoroutineScope,
    searchKeywordState: MutableState<String>,
    remoteHitsState: MutableState<List<AiConversationHistorySearchHitResp>>,
    remoteSearchErrorState: MutableState<String?>,
    remoteSearchHasMoreState: MutableState<Boolean>,
    remoteSearchLoadingState: MutableState<Boolean>,
    remoteSearchLoadingMoreState: MutableState<Boolean>,
    searchPendingState: MutableState<Boolean>,
    searchJobState: MutableState<Job?>,
    remoteSearchPageState: MutableState<Int>,
    pageNumber: Int,
    append: Boolean,
) {
    // A blank keyword sends no request and resets hits, error, hasMore and both loading flags to
    // their idle values.
    val keyword = getSearchKeyword(searchKeywordState).trim()
    if (keyword.isEmpty()) {
        setRemoteHits(remoteHitsState, emptyList())
        setRemoteSearchError(remoteSearchErrorState, null)
        setRemoteSearchHasMore(remoteSearchHasMoreState, false)
        setRemoteSearchLoading(remoteSearchLoadingState, false)
        setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, false)
        setSearchPending(searchPendingState, false)
        return
    }
    // Keywords longer than 100 code points are rejected before any request is made.
    if (keyword.codePointCount(0, keyword.length) > 100) {
        ToastUtils.showShort(context, R.string.ai_history_search_keyword_too_long)
        // When appending, the hits already shown are kept unchanged; otherwise they are cleared.
        // The error and hasMore values are left as they were.
        setRemoteHits(remoteHitsState, if (append) getRemoteHits(remoteHitsState) else emptyList())
        setRemoteSearchLoading(remoteSearchLoadingState, false)
        setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, false)
        setSearchPending(searchPendingState, false)
        return
    }
    val prev = getSearchJob(searchJobState)
    // Any earlier search job is cancelled before the new one is launched, so at most one job
    // started here remains active.
    prev?.cancel()
    val job = scope.launch {
        // Only the flag that matches the kind of load is raised. A fresh search also clears the
        // pending marker once it actually starts.
        if (append) setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, true)
        else {
            setRemoteSearchLoading(remoteSearchLoadingState, true)
            setSearchPending(searchPendingState, false)
        }
        setRemoteSearchError(remoteSearchErrorState, null)
        // Any exception other than cancellation becomes a null outcome, which is handled below as
        // a generic failure.
        val outcome = runCatching {
            runAiConversationHistorySearch(ApiProvider.service, keyword, "ALL", pageNumber)
        }.getOrElse { e ->
            // Cancellation must propagate; any other failure counts as a failed search.
            if (e is CancellationException) throw e
            null
        }
        if (outcome == null) {
            if (!append) setRemoteHits(remoteHitsState, emptyList())
            setRemoteSearchError(remoteSearchErrorState, context.getString(R.string.ai_history_search_failed))
            setRemoteSearchHasMore(remoteSearchHasMoreState, false)
        } else if (!outcome.succeeded) {
            // Error code 501 also shows a toast, and the error state is still set below.
            if (outcome.errorCode == 501) {
                ToastUtils.showShort(context, R.string.ai_history_search_bad_request)
            }
            if (!append) setRemoteHits(remoteHitsState, emptyList())
            // The server's message is preferred, with the generic failure text as the fallback.
            setRemoteSearchError(
                remoteSearchErrorState,
                outcome.errorMessage ?: context.getString(R.string.ai_history_search_failed)
            )
            setRemoteSearchHasMore(remoteSearchHasMoreState, false)
        } else {
            setRemoteHits(
                remoteHitsState,
                if (append) mergeAiHistorySearchHits(getRemoteHits(remoteHitsState), outcome.hits)
                else outcome.hits
            )
            // The page number and hasMore come from the response, so later loads continue from
            // what the server reported.
            setRemoteSearchPage(remoteSearchPageState, outcome.pageNumber)
            setRemoteSearchHasMore(remoteSearchHasMoreState, !outcome.last)
            setRemoteSearchError(remoteSearchErrorState, null)
        }
        // Both loading flags are cleared whatever the outcome. A cancelled job throws before it
        // reaches these lines, so the flags are left to the job that replaced it.
        setRemoteSearchLoading(remoteSearchLoadingState, false)
        setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, false)
    }
    // The job is stored so that the next call can cancel it.
    setSearchJob(searchJobState, job)
}
