/*
 * Refreshes a chat conversation's history from the server without visible loading, and merges the
 * result into the rows already on screen. The scheduler keeps a single background job. Main-thread
 * work is on Dispatchers.Main.immediate and merging is on Dispatchers.Default. The job checks a
 * generation number and conversation id before the network call and before applying rows, and
 * softMergeSnapshot checks them too, so a sync that is out of date stops quietly.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.ui.AssistantEnterPerf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must be assigned before use; reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var repository: AiChatRepository

    /** Application context, passed to AiConversationHistoryRepository. */
    private val appCtx = application.applicationContext

    internal var nextLocalOlderOffset = 0

    internal var nextRemoteOlderPage = 0

    /** In-flight enter-sync job; cancelled when a new sync is scheduled. */
    private var historyRemainingJob: Job? = null

    companion object

    /**
     * Launch the quiet remote-latest sync for a conversation on Dispatchers.IO, cancelling any
     * previous one. Each step is guarded by [isHistorySyncActive] for [expectedGeneration].
     */
    private fun scheduleSilentHistoryEnterSync(
        userId: String,
        sourceType: String,
        conversationId: String,
        expectedGeneration: Long,
    ) {
        // Cancelling first keeps at most one sync running, so an older sync cannot apply rows
        // after a newer one.
        historyRemainingJob?.cancel()
        // Because the job is in viewModelScope, it is also cancelled when the ViewModel is
        // cleared.
        historyRemainingJob = viewModelScope.launch(Dispatchers.IO) {
            // Let pending main-thread work run before the sync starts.
            withContext(Dispatchers.Main.immediate) { yield() }
            if (!isHistorySyncActive(expectedGeneration, conversationId)) return@launch
            AssistantEnterPerf.mark("reload_remote_start")
            val detail = try {
                AiConversationHistoryRepository.detailRemoteLatestAndCache(
                    appCtx,
                    userId = userId,
                    sourceType = sourceType,
                    conversationId = conversationId,
                    verboseLogging = true,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not turn a cancelled job
                // into a logged failure that returns null.
                throw e
            } catch (t: Throwable) {
                Timber.tag("AssistantChatVM").w("silent remote latest failed: ${t.message}")
                null
            }
            AssistantEnterPerf.mark("reload_remote_end")
            // A null result, whether from a caught failure or from the repository itself, ends the
            // sync with no change.
            val resolved = detail ?: return@launch

            if (resolved.errorCode != null) {
                Timber.tag("AssistantChatVM")
                    .w("silent remote latest errorCode=${resolved.errorCode} session=$conversationId")
                return@launch
            }

            // The snapshot is taken on the main thread, and a null result ends the sync. Otherwise
            // it gives the identity that is still valid, the current rows, and a changed flag.
            val identity = withContext(Dispatchers.Main.immediate) {
                softMergeSnapshot(expectedGeneration, resolved, conversationId, sourceType)
            } ?: return@launch
            val (validIdentity, currentRows, mergeChanged) = identity

            val latestPageRows = withContext(Dispatchers.Default) {
                latestRows(resolved)
            }

            // The sync stops before merging when the latest page has no rows and the snapshot
            // reports a change.
            if (latestPageRows.isEmpty() && mergeChanged) {
                return@launch
            }

            val merged = withContext(Dispatchers.Default) {
                mergedRows(currentRows, latestPageRows)
            }
            // The guard is checked again after the Default-dispatcher merge, so rows are never
            // applied once it fails.
            if (!isHistorySyncActive(expectedGeneration, validIdentity.conversationId)) return@launch

            applyMessageRowsPreferBackground(
                replace = true,
                sourceType = validIdentity.sourceType,
                conversationId = validIdentity.conversationId,
                remotePayload = resolved.conversation?.selectedResources,
                reason = "silent_remote_latest",
                rows = merged,
            )

            val cachedAfter = AiConversationHistoryRepository.countCachedMessages(
                appCtx,
                userId,
                validIdentity.sourceType,
                validIdentity.conversationId,
            )
            // Example: networkOk with totalPages 5 gives 5; networkOk with a null totalPages gives
            // 1; a failed network gives 1.
            val totalPages = if (resolved.networkOk) (resolved.totalPages ?: 1) else 1
            // The counters are updated on the main thread using the cache count read after the
            // rows were applied.
            withContext(Dispatchers.Main.immediate) {
                silentHistoryCounters(
                    expectedGeneration,
                    validIdentity.conversationId,
                    userId,
                    validIdentity.sourceType,
                    cachedAfter,
                    totalPages,
                )
            }

            Timber.tag("AssistantChatVM")
                .i("silent remote latest soft-merged count=${merged.size} latestPage=${latestPageRows.size} totalPages=$totalPages nextLocalOlderOffset=$nextLocalOlderOffset nextRemoteOlderPage=$nextRemoteOlderPage session=${validIdentity.conversationId}")
        }
    }

}
