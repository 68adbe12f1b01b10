/*
 * Holds the assistant chat screen state in a StateFlow and reopens the user's most recent history
 * conversation. It first reads a disk-cached list page and then a remote list page. After every
 * suspension it checks that the open generation is still current and that auto-resume is still
 * wanted. Every path that gets past the first checks ends in finishOpenLatest.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.data.aihistory.AiHistoryPrefetch
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.AssistantEnterPerf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = application.applicationContext

    private val repository = AiChatRepository()

    private val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * Cleared whenever a history session is resumed, so resources picked for the old session are
     * not sent in the new one.
     */
    private var pendingSendResources: List<RealtimeVoiceSelectedResource> = emptyList()

    /** 打开流程比对此代号，不一致即放弃 */
    private var latestOpenGeneration = 0L
    private var preferBlankNewSession = false
    /**
     * In the shown code, only finishOpenLatest sets this back to false.
     */
    private var pendingAutoResumeLatestHistory = false
    private var receivedQueryScheduleThisStream = false
    private var userAskOrdinalInSession = 0

    /**
     * Exits that happen before the user id is read leave pendingAutoResumeLatestHistory set and
     * skip finishOpenLatest.
     */
    private suspend fun openLatestHistorySessionIfAny(generation: Long) {
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        // A missing user or id gives an empty string, which ends the flow before any chat state is
        // touched.
        val uid = withContext(Dispatchers.IO) { UserPrefs.loadUser(appCtx)?.id?.toString().orEmpty() }
        if (uid.isEmpty()) {
            finishOpenLatest()
            return
        }
        // The per-session counters and stream flags are reset before either list is read.
        abortStream()
        userAskOrdinalInSession = 0
        receivedQueryScheduleThisStream = false
        pendingSendResources = emptyList()
        _uiState.update {
            it.copy(
                streaming = false,
                streamError = null,
                pendingMusicAutoplayAfterSend = false,
            )
        }
        // ① 离线缓存首页①条：马上回填气泡（无网也可看最近一条）
        AssistantEnterPerf.mark("openLatest_cache_list_start")
        val cached = withContext(Dispatchers.IO) {
            // Reads page 1 with size 20, and only the first resumable item of that page is used.
            val cl = AiConversationHistoryRepository.listCached(appCtx, uid, 1, 20)
            AiHistoryPrefetch.firstResumableHistoryItem(cl.items)
        }
        AssistantEnterPerf.mark("openLatest_cache_list_end")
        // Checked again because a newer open or a blank-session request may have arrived during
        // the IO.
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        if (cached != null) {
            AssistantEnterPerf.mark("openLatest_open_session_cache")
            // The third argument is true only on this cache path.
            openSession(generation, cached, true)
        }
        // ② 再静默拉服务端列表首页，校准最近会话
        AssistantEnterPerf.mark("openLatest_remote_list_start")
        val remote = withContext(Dispatchers.IO) {
            val rl = AiConversationHistoryRepository.listRemoteAndCache(appCtx, uid, 1, 20, true)
            AiHistoryPrefetch.firstResumableHistoryItem(rl.items)
        }
        AssistantEnterPerf.mark("openLatest_remote_list_end")
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        // Bubbles already shown, such as from the cache, are never replaced by the remote result,
        // even when the remote top conversation differs; the difference is only logged.
        if (_uiState.value.messages.isNotEmpty()) {
            val curSid = _uiState.value.sessionId.trim()
            val topCid = remote?.conversationId?.trim().orEmpty()
            if (curSid.isNotEmpty() && topCid.isNotEmpty() && topCid != curSid) {
                Timber.tag("AssistantChatVM").i(
                    "openLatestHistory keep cached session=$curSid (remote firstResumable=$topCid differs; bubbles already shown)"
                )
            }
            finishOpenLatest()
            return
        }
        if (remote == null) {
            finishOpenLatest()
            return
        }
        val item = remote
        val topId = item.conversationId!!.trim()
        val curSid = _uiState.value.sessionId.trim()
        // When the remote top item is the session already open, it is reloaded from disk instead
        // of being opened again.
        if (curSid.isNotEmpty() && curSid == topId) {
            reloadMessages(preferDisk = true)
        } else {
            openSession(generation, item, false)
        }
        finishOpenLatest()
    }

    /**
     * Clearing the flag makes any later call return at the flag check.
     */
    private fun finishOpenLatest() {
        pendingAutoResumeLatestHistory = false
        maybePreconnectAutoTts()
    }


}
