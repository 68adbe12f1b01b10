/*
 * Sends the edit to the server and maps the result to view state: code 200 clears the stored and
 * shown correction spans, while an exception or any other code sets editSyncFailed and emits a
 * toast.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AudioRecordUpdateAck
import com.example.dymestyandroid.api.AudioRecordUpdateReq
import com.example.dymestyandroid.api.handle

import timber.log.Timber

/**
 * 把编辑同步到后台；成功时清除本地校对下划线，失败时标记状态并提示用户。
 */
internal suspend fun RecordDetailViewModel.syncEditContent(
    tag: String,
    req: AudioRecordUpdateReq,
) {
    // An exception from the call or from handle() becomes null here, which takes the failure
    // branch just like a non-200 code.
    val resp = runCatching { api.editAudioRecord(req).handle() }.getOrNull()
    if (resp != null && resp.code == 200) {
        // 编辑已同步到后台，旧文本上的校对下划线可能已失效，需清除。
        val serverRecordId = _uiState.value.serverRecordId
        // Only a positive serverRecordId keys the underline store; otherwise only the on-screen
        // spans are cleared.
        if (serverRecordId > 0L) {
            runCatching { correctionUnderlineStore.clear(serverRecordId.toString()) }
        }
        setState { it.copy(editSyncFailed = false, correctionUnderlineSpans = emptyList()) }
        val ack: AudioRecordUpdateAck? = resp.data
        Timber.tag("RecordDetail").i("%s", "后台同步编辑成功($tag): recordId=$recordId updateId=${ack?.updateId ?: 0L}")
    } else {
        setState { it.copy(editSyncFailed = true) }
        Timber.tag("RecordDetail").w("%s", "后台同步编辑失败($tag): recordId=$recordId code=${resp?.code}")
        // 提示后台同步失败。
        _effects.emit(RecordDetailEffect.ShowToast(R.string.record_detail_edit_sync_failed))
    }
}
