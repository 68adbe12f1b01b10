package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.isRenderable
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.SummaryStreamCollectResult
import com.example.dymestyandroid.ui.TabIndex
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class RecordDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(RecordDetailUiState())

    /** getRecord 任务；开始手动摘要时会被取消 */
    private var getRecordJob: Job? = null

    /** Tab 自动摘要任务；开始手动摘要时会被取消 */
    private var tabAutoSummaryJob: Job? = null

    /** 正在触发摘要的 opId；开始手动摘要时清空 */
    @Volatile
    private var summaryKickInFlightOpId: String? = null

    /** 摘要流的取消请求标志；开始手动摘要时复位 */
    @Volatile
    private var summaryStreamCancelRequested: Boolean = false

    /**
     * 手动「生成摘要」：切到 Summarizing，取消进行中的任务，并在 IO 上启动摘要管线。
     * 传入 [templateId] 时同时切到 AI 摘要页并持久化 Tab 字段。
     */
    fun beginManualSummaryPipeline(templateId: Int? = null, pipelineMode: String) {
        // Reset before the pipeline starts, so a cancel request left over from an earlier stream
        // does not stop this one.
        summaryStreamCancelRequested = false
        // Read before the state reset below. A blank id is stored as null in
        // summaryKickAttemptedOpId rather than as an empty string.
        val opId = _uiState.value.uploadId.trim()
        setState { cur ->
            cur.copy(
                loadState = ProcessingStage.Summarizing,
                isSummaryTriggeredForCurrentOp = true,
                isSummaryStreaming = true,
                summaryText = "",
                summaryMindMap = null,
                showSummaryMindMap = false,
                summaryKickAttemptedOpId = opId.takeIf { it.isNotBlank() },
                pipelineMode = pipelineMode,
            )
            .let { s ->
                if (templateId != null) {
                    s.copy(
                        pendingSummaryTemplateId = templateId,
                        pendingSummaryTab = TabIndex.AISummary,
                        pendingSummaryFollowPanel = true,
                        pendingSummaryTabPinned = true,
                    )
                } else {
                    s
                }
            }
        }
        // The Tab fields are persisted only when a template is chosen. Without one, the current
        // Tab is left as it is.
        if (templateId != null) {
            persistTabFields(TabIndex.AISummary, true, true)
        }
        // Cancelled after the UI switches to Summarizing, so that only the manual pipeline keeps
        // running for this op.
        tabAutoSummaryJob?.cancel()
        tabAutoSummaryJob = null
        getRecordJob?.cancel()
        getRecordJob = null
        summaryKickInFlightOpId = null
        // The pipeline gets the opId captured above, not the uploadId current when it runs.
        viewModelScope.launch(Dispatchers.IO) {
            runManualSummaryPipeline(opId)
        }
    }

    /**
     * 结束手动摘要：清除流式标志，Summarizing 状态回到 Idle。
     */
    fun endManualSummaryPipeline() {
        setState { cur ->
            cur.copy(
                isSummaryStreaming = false,
                isSummaryTriggeredForCurrentOp = false,
                loadState = if (cur.loadState == ProcessingStage.Summarizing) ProcessingStage.Idle else cur.loadState,
            )
        }
    }

    /** 记录该 opId 已触发摘要，供 [hasLocalSummaryTriggered] 识别 */
    private suspend fun markSummaryTriggered(opId: String) {
        val id = opId.trim()
        if (id.isBlank()) return
        // Memory is updated before the IO write, so hasLocalSummaryTriggered sees the mark at once
        // through its in-memory check.
        setState { cur -> cur.copy(summaryKickAttemptedOpId = id) }
        withContext(Dispatchers.IO) {
            markSummaryTriggeredWork(id)
        }
    }

    /**
     * 撤销该 opId 的已触发标记（内存状态仅在 opId 相同时清空）。
     */
    private suspend fun clearSummaryTriggered(opId: String) {
        val id = opId.trim()
        if (id.isBlank()) return
        setState { cur ->
            if (cur.summaryKickAttemptedOpId == id) {
                cur.copy(summaryKickAttemptedOpId = null)
            } else {
                cur
            }
        }
        withContext(Dispatchers.IO) {
            clearSummaryTriggeredWork(id)
        }
    }

    /** 在 IO 上写入空的本地摘要 */
    private suspend fun persistEmptyLocalSummary() {
        withContext(Dispatchers.IO) {
            persistEmptyLocalSummaryWork()
        }
    }

    private suspend fun hasLocalSummaryTriggered(opId: String): Boolean {
        val id = opId.trim()
        if (id.isBlank()) return false
        // Memory is checked first, which avoids IO when this session already triggered the op.
        if (_uiState.value.summaryKickAttemptedOpId == id) return true
        return withContext(Dispatchers.IO) {
            hasLocalSummaryWork(id)
        }
    }

    /** 立即切到 AI 摘要页的 Summarizing UI */
    private fun enterPendingSummaryUi(opId: String) {
        setState {
            it.copy(
                loadState = ProcessingStage.Summarizing,
                summaryText = "",
                summaryMindMap = null,
                showSummaryMindMap = false,
                isSummaryStreaming = true,
                isSummaryTriggeredForCurrentOp = false,
                summaryKickAttemptedOpId = opId,
                pendingSummaryTab = TabIndex.AISummary,
            )
        }
        persistTabFields(TabIndex.AISummary)
        viewModelScope.launch(Dispatchers.IO) {
            enterPendingSummaryWork()
        }
    }

    /** 在 IO 上轮询待处理的摘要直到完成 */
    private suspend fun pollPendingSummaryUntilDone(opId: String): String {
        return withContext(Dispatchers.IO) {
            pollPendingSummaryWork(opId)
        }
    }

    suspend fun applySummaryMindMapFromStream(result: SummaryStreamCollectResult) {
        applyMindMapFromStream(result)
    }

    suspend fun reloadSummaryMindMapFromLocal() {
        val m = withContext(Dispatchers.IO) {
            loadMindMapFromLocal()
        }
        // A null or non-renderable map clears the stored map instead of showing it.
        val show = m != null && m.isRenderable()
        setState {
            it.copy(
                summaryMindMap = if (show) m else null,
                showSummaryMindMap = show,
            )
        }
    }

    private suspend fun applyMindMapFromStatusOnce(once: SummaryStatusOnce) {
        applyMindMapFromStream(
            SummaryStreamCollectResult(
                summaryBody = once.summary ?: "",
                mindMap = once.mindMap,
                mindMapFailed = once.mindMapStatus == "failed",
            ),
        )
    }

    /**
     * 当前没有可渲染的脑图时，先从本地读取；本地也没有时用 status 结果补上。
     */
    private suspend fun hydrateMindMapFromStatusIfMissing(once: SummaryStatusOnce?) {
        if (once == null) return
        // An already renderable map is never replaced.
        if (_uiState.value.summaryMindMap?.isRenderable() == true) return
        val fromDb = withContext(Dispatchers.IO) {
            hydrateMindMapLocal()
        }
        // A renderable local map takes priority over the status result.
        if (fromDb?.isRenderable() == true) {
            setState { it.copy(summaryMindMap = fromDb, showSummaryMindMap = true) }
            return
        }
        // With neither field present there is nothing to apply. Applying anyway would null out and
        // hide the current map.
        if (once.mindMapStatus == null && once.mindMap == null) return
        applyMindMapFromStatusOnce(once)
    }

    private suspend fun applyMindMapFromStream(result: SummaryStreamCollectResult) {
        withContext(Dispatchers.IO) {
            applyMindMapStreamWork(result)
        }
        // A failed flag hides the map even when the map is renderable.
        val show = !result.mindMapFailed && result.mindMap?.isRenderable() == true
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "mindMap apply show=$show failed=${result.mindMapFailed} " +
                "renderable=${result.mindMap?.isRenderable()} " +
                "title=${result.mindMap?.title ?: ""}",
        )
        setState {
            it.copy(
                summaryMindMap = if (show) result.mindMap else null,
                showSummaryMindMap = show,
            )
        }
    }
}
