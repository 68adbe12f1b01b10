package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import com.example.dymestyandroid.api.RecordingTopicDirectoryStatus
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SearchHitLaunchIntent
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan

/**
 * Record detail ViewModel context state.
 * 记录语义上下文（文本、摘要、首选语言等）。
 */
data class RecordDetailUiState(
    val title: String = "Record",
    val text: String = "(No Content)",
    val filePath: String? = null,
    /** 播放卡片回退路径。 */
    val playerCardFallbackPath: String = "",
    /** 降噪音频本地路径（已下载）。 */
    val noiseReductionFilePath: String? = null,
    /** 降噪音频预签名/下载请求进行中。 */
    val isPresigningAudioDownload: Boolean = false,
    val language: String = "en",
    val recordSummary: String = "(No Content)",
    val summaryMindMap: SummaryMindMap? = null,
    val showMindMapPreview: Boolean = false,
    val uploadId: String = "",
    val serverRecordId: Long = -1,
    val transcribeSegments: List<Segment> = emptyList(),
    val emptyRecordState: Boolean = false,
    val isGetRecord: Boolean = false,
    val loadState: ProcessingStage = ProcessingStage.Idle,
    val uploadProgress: Float = 0f,
    val showGeneratePrompt: Boolean = false,
    val haveGenerated: Boolean = false,
    val isWaitLoadSegments: Boolean = false,
    val isLanguageLoaded: Boolean = false,
    /** AI Chat membership tier of the record; `null` when unknown. */
    val aiChatMembershipTier: String? = null,
    /** True once [aiChatMembershipTier] is known to be current. */
    val aiChatMembershipReady: Boolean = false,
    /** True while the membership tier is being refreshed. */
    val aiChatMembershipRefreshing: Boolean = false,
    val timeOut: Boolean = false,
    val isUpload: Boolean = false,
    val isSyncing: Boolean = false,
    val isSummarizing: Boolean = false,
    val isProcessingTemplate: Boolean = false,
    val isCancellingUpload: Boolean = false,
    val allowAutoRenameCommit: Boolean = true,
    val pendingRenameSource: String? = null,
    val reenterRenameDispatched: Boolean = false,
    val summaryTraceStartAt: Long = 0L,
    val summaryKickAttemptedOpId: String? = null,
    val selectedTemplateId: Int = 0,
    val summaryPipelineMode: String = "direct",
    val tabIndex: TabIndex = TabIndex.Content,
    val userPinnedTab: Boolean = false,
    val keepAiSummaryAfterTemplateReturn: Boolean = false,
    val isContentScrollDetachedByUser: Boolean = false,
    val pendingSearchHitIntent: SearchHitLaunchIntent? = null,
    val didConsumeSearchHitIntent: Boolean = false,
    val isEditing: Boolean = false,
    val editState: EditDialogState = EditDialogState.None,
    val editedText: String = "",
    val isEditContractor: Boolean = false,
    val isReplaceAll: Boolean = false,
    val editingOriginalText: String = "",
    val editingSegmentIndex: Int = -1,
    val editingSpeakerId: String? = null,
    val editingLineIndex: Int = -1,
    val editingParentText: String = "",
    val isSubmittingEdit: Boolean = false,
    val editSyncFailed: Boolean = false,
    val isLanguageChanging: Boolean = false,
    /** True hides the AI correct entry; false shows it (default). */
    val aiCorrectEntryHidden: Boolean = false,
    /** AI correction holds an edit lock; makes transcript editing read-only. */
    val aiCorrectLocksEdit: Boolean = false,
    /** Paragraph underline spans shown in transcript mode. */
    val correctionUnderlineSpans: List<CorrectionUnderlineSpan> = emptyList(),
    /** When true, show the topic directory button row on the Transcription tab. */
    val topicDirectoryEntryVisible: Boolean = false,
    /** [com.example.dymestyandroid.api.RecordingTopicDirectoryStatus] wire value or client hint after ACK. */
    val topicDirectoryStatus: String? = null,
    val topicDirectoryChapters: List<RecordingTopicDirectoryChapter> = emptyList(),
    val topicDirectoryErrorCode: String? = null,
    /** Brief client-side lock while awaiting ACK / refresh after completed. */
    val topicDirectoryLoading: Boolean = false,
    /** Monitoring timed out; In Progress state no longer applies. */
    val topicDirectoryTimedOut: Boolean = false,
) {
    // Any stage other than Idle turns controls off. This also makes transcriptEditingEnabled
    // false, so editing stays locked for the whole processing run and not just during upload.
    val controlsEnabled: Boolean get() = loadState == ProcessingStage.Idle
    // Tabs stay hidden while the generate prompt is up or while uploading, even if content already
    // exists. Otherwise they need either a generated result or an upload id. A blank or
    // whitespace-only uploadId counts as no upload, so the default state (haveGenerated false,
    // uploadId "") never shows tabs.
    val showDetailTabs: Boolean
        get() = !showGeneratePrompt &&
            loadState != ProcessingStage.Uploading &&
            (haveGenerated || uploadId.isNotBlank())
    // Requires the tabs to be visible and the text to be non-blank. The default text "(No
    // Content)" is not blank, so a fresh state with tabs showing also shows this row. Only an
    // empty or whitespace-only text hides it.
    val showBottomActionRow: Boolean
        get() = showDetailTabs && text.isNotBlank()
    /**
     * Text mode editing: controls enabled, record has transcript, and not locked by
     * [aiCorrectLocksEdit].
     */
    val transcriptEditingEnabled: Boolean
        get() = controlsEnabled && !emptyRecordState && !aiCorrectLocksEdit
    /**
     * In progress while [topicDirectoryTimedOut] is false and either the client is loading
     * or [topicDirectoryStatus] reports in progress.
     */
    val topicDirectoryGenerating: Boolean
        get() = !topicDirectoryTimedOut && (
            topicDirectoryLoading ||
                RecordingTopicDirectoryStatus.isInProgress(topicDirectoryStatus)
        )

    /** Always false; no route-level back lock remains. */
    val blocksBackNavigation: Boolean
        get() = false
}
