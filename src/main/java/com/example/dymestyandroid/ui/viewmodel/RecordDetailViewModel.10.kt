package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AudioRecordUpdateReq
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.buildTranscriptFromSegments
import com.example.dymestyandroid.ui.normalizeEditedSpeakerId
import com.example.dymestyandroid.ui.replaceSpeakerLabelInTranscript
import com.example.dymestyandroid.ui.replaceTranscriptLineAt
import com.example.dymestyandroid.ui.sanitizeSpeakerInput
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class RecordDetailViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {
    private var audioPresignJob: Job? = null
    @Volatile
    private var audioPresignSession: Long = 0L
    /**
     * A missing "recordId" argument becomes 0, and every DownloadManager call below is skipped for
     * ids that are not positive.
     */
    private val recordId: Long = savedStateHandle["recordId"] ?: 0L
    private val gson: Gson = Gson()
    private val _uiState = MutableStateFlow(RecordDetailUiState())
    private val _effects = MutableSharedFlow<RecordDetailEffect>()

    /**
     * 取消音频下载启动：丢弃尚未返回的 presign 读许可结果，并取消该记录的下载任务。
     */
    fun cancelAudioDownloadPresign() {
        // The counter is bumped before the job is cancelled, so it changes even if the job is
        // already past its last cancellation point; @Volatile makes the new value visible to other
        // threads.
        audioPresignSession++
        audioPresignJob?.cancel()
        audioPresignJob = null
        setState {
            it.copy(
                isStarting = false
            )
        }
        if (recordId > 0L) {
            DownloadManager.cancelDownload(recordId)
        }
    }

    /**
     * 离页时中止进行中的 presign 并收起启动态；下载任务尚无远程地址时一并取消。
     */
    private fun stopAudioPresignOnLeave() {
        audioPresignSession++
        audioPresignJob?.cancel()
        audioPresignJob = null
        setState {
            it.copy(
                isStarting = false
            )
        }
        if (recordId > 0L) {
            val info = DownloadManager.taskInfo(recordId)
            // Only a task with no remote URL yet is cancelled on leave; a task that already has
            // one keeps downloading after the page closes.
            if (info != null && info.remoteURL.isBlank()) {
                DownloadManager.cancelDownload(recordId)
            }
        }
    }

    fun refreshLocalAudioPathAfterDownload() {
        viewModelScope.launch {
            loadLocalAudioPath()
        }
    }

    /** 隐藏细节 tab 行时收敛状态，回到正文页。 */
    fun resetTabsWhenDetailHidden() {
        val s = _uiState.value
        // This runs only when the tabs are hidden and another tab is showing; otherwise both state
        // and storage are left unchanged.
        if (!s.showDetailTabs && s.tabIndex != TabIndex.Content) {
            setState {
                it.copy(
                    tabIndex = TabIndex.Content,
                    showTranscribeSection = false,
                    showMindMapSection = false
                )
            }
            // The stored tab fields match the in-memory reset, so a reload also opens on Content
            // with both sections hidden.
            persistTabFields(TabIndex.Content, false, false)
        }
    }

    fun changeLanguage(langCode: String, pipelineMode: String? = null) {
        viewModelScope.launch {
            applyLanguageChange(langCode, pipelineMode)
        }
    }

    /**
     * 提交用户编辑（正文 / 分段文本 / 说话人）：先更新界面并保存到本地，再在后台同步到服务端。
     */
    suspend fun submitEditContent() {
        val s = _uiState.value
        // `s` is a snapshot, so this guard sees only submissions that have already reached the
        // setState below.
        if (s.isSubmittingEdit) return
        Timber.tag("RecordDetail")
            .i(
                "%s",
                "提交编辑内容: recordId=$recordId segmentIndex=${s.editingSegmentIndex} speakerEdit=${s.isEditContractor}"
            )
        // A blank uploadId shows the error toast and returns before the submitting flag is set, so
        // nothing needs resetting.
        val uid = s.uploadId.takeIf { it.isNotBlank() } ?: run {
            _effects.emit(RecordDetailEffect.ShowToast(R.string.firmware_dialog_title_error))
            return
        }
        // 标记提交中，防止重复提交
        setState { it.copy(isSubmittingEdit = true) }

        // An index outside the segment list, such as -1 or a stale index after the list shrank,
        // sends the edit through the plain-text branch instead.
        val hasSegEdit = s.transcribeSegments.isNotEmpty() && s.editingSegmentIndex in s.transcribeSegments.indices
        val teForServer: String = if (s.isEditContractor) {
            sanitizeSpeakerInput(s.editedText)
        } else {
            s.editedText
        }

        // The flag was already set above, so this early exit must clear it, or later submissions
        // would be ignored.
        if (s.isEditContractor && teForServer.isBlank()) {
            setState { it.copy(isSubmittingEdit = false) }
            return
        }

        try {
            if (hasSegEdit) {
                val newSegments = s.transcribeSegments.toMutableList()
                if (s.isEditContractor) {
                    // An explicit editingSpeakerId wins over the label stored on the tapped
                    // segment.
                    val oldLabel = s.editingSpeakerId ?: newSegments[s.editingSegmentIndex].speakerId
                    val newSpeakerId = normalizeEditedSpeakerId(teForServer, oldLabel)
                    if (s.isReplaceAll) {
                        for (ri in newSegments.indices) {
                            // This branch matches the raw speakerId exactly, while the text branch
                            // below compares sanitized ids.
                            if (newSegments[ri].speakerId == oldLabel) {
                                newSegments[ri] = newSegments[ri].copy(speakerId = newSpeakerId)
                            }
                        }
                    } else {
                        val seg = newSegments[s.editingSegmentIndex]
                        newSegments[s.editingSegmentIndex] = seg.copy(speakerId = newSpeakerId)
                    }
                } else {
                    val seg = newSegments[s.editingSegmentIndex]
                    // A line index of 0 or more replaces one line inside the segment text; -1
                    // replaces the whole segment text.
                    val newText = if (s.editingLineIndex >= 0) {
                        replaceTranscriptLineAt(seg.text, s.editingLineIndex, s.editedText)
                    } else {
                        s.editedText
                    }
                    newSegments[s.editingSegmentIndex] = seg.copy(text = newText)
                }
                val updatedText = buildTranscriptFromSegments(newSegments)
                val json = gson.toJson(newSegments)
                val req = AudioRecordUpdateReq(uid, updatedText, json)
                // 分段编辑：先更新界面，再落盘本地
                setState {
                    it.copy(
                        text = updatedText,
                        transcribeSegments = newSegments,
                        editingParentText = "",
                        editingLineIndex = -1,
                        editDialogState = EditDialogState.None,
                        isSubmittingEdit = false
                    )
                }
                withContext(Dispatchers.IO) {
                    persistSegmentEdit(newSegments, updatedText)
                }
                Timber.tag("RecordDetail")
                    .i(
                        "提交编辑内容本地已保存(segments): recordId=$recordId transcriptLen=${updatedText.length} segmentsCount=${newSegments.size}"
                    )
                // The server sync runs only after the local save returns, and it is not awaited.
                syncEditContentToServer(req, "segments")
            } else {
                val updatedText = if (s.isEditContractor && s.isReplaceAll) {
                    replaceSpeakerLabelInTranscript(
                        s.text,
                        s.editingOriginalText,
                        teForServer,
                        useRegexAllLabels = true
                    )
                } else if (s.isEditContractor) {
                    replaceSpeakerLabelInTranscript(
                        s.text,
                        s.editingOriginalText,
                        teForServer,
                        useRegexAllLabels = false
                    )
                } else if (s.editingLineIndex >= 0 && s.editingParentText.isNotBlank()) {
                    val parent = s.editingParentText
                    val repl = replaceTranscriptLineAt(parent, s.editingLineIndex, s.editedText)
                    // Only the first occurrence of the parent block is replaced, so an identical
                    // earlier block would be the one changed.
                    s.text.replaceFirst(parent, repl, ignoreCase = false)
                } else {
                    s.text.replaceFirst(s.editingOriginalText, s.editedText, ignoreCase = false)
                }
                val textOnlyParsed: List<Segment> = if (s.transcribeSegments.isEmpty()) {
                    emptyList()
                } else if (s.isEditContractor) {
                    val oldSp = sanitizeSpeakerInput(s.editingOriginalText)
                    val newSp = normalizeEditedSpeakerId(teForServer, oldSp)
                    if (s.isReplaceAll) {
                        s.transcribeSegments.map { old ->
                            if (sanitizeSpeakerInput(old.speakerId) == oldSp) {
                                old.copy(speakerId = newSp)
                            } else {
                                old
                            }
                        }
                    } else {
                        // Without Replace All, only the first segment whose sanitized speaker
                        // matches is renamed, even if the user edited a later one.
                        var done = false
                        s.transcribeSegments.map { old ->
                            if (!done && sanitizeSpeakerInput(old.speakerId) == oldSp) {
                                done = true
                                old.copy(speakerId = newSp)
                            } else {
                                old
                            }
                        }
                    }
                } else {
                    s.transcribeSegments
                }
                // With no segments, the request carries null instead of an empty JSON array.
                val jsonText = textOnlyParsed.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) }
                val req = AudioRecordUpdateReq(uid, updatedText, jsonText)
                setState {
                    it.copy(
                        text = updatedText,
                        transcribeSegments = if (textOnlyParsed.isNotEmpty()) textOnlyParsed else it.transcribeSegments,
                        editingParentText = "",
                        editingLineIndex = -1,
                        editDialogState = EditDialogState.None,
                        isSubmittingEdit = false
                    )
                }
                withContext(Dispatchers.IO) {
                    persistTextEdit(textOnlyParsed, updatedText)
                }
                Timber.tag("RecordDetail")
                    .i(
                        "提交编辑内容本地已保存(text): recordId=$recordId segmentsSynced=${textOnlyParsed.isNotEmpty()}"
                    )
                syncEditContentToServer(req, "text")
            }
        } catch (ex: Exception) {
            Timber.tag("RecordDetail").w(ex, "提交编辑内容本地保存失败: recordId=$recordId")
            setState { it.copy(isSubmittingEdit = false) }
            _effects.emit(RecordDetailEffect.ShowToast(R.string.firmware_dialog_title_error))
        }
    }

    /**
     * 在 IO 线程后台把编辑内容上报服务端。
     */
    private fun syncEditContentToServer(
        req: AudioRecordUpdateReq,
        label: String
    ) {
        // The sync runs in viewModelScope, so clearing the ViewModel cancels it.
        viewModelScope.launch(Dispatchers.IO) {
            uploadEditContent(label, req)
        }
    }

    /** 关闭允许自动重命名的确认提示并清空对应状态 */
    fun onAllowAutoRenameCommitClosed() { setState { it.copy(savedSceneCommitAutoRename = false, autoRenameCommitScene = null) } }
}
