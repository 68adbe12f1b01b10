/*
 * Runs one feedback submission at a time and publishes its progress and outcome as a
 * FeedbackUiState through a StateFlow. startSubmit can first snapshot a day's log into an extra
 * attachment. performSubmitFeedback then does one of two things: it calls the plain feedback
 * endpoint when there are no attachments, or it uploads the files through
 * FeedbackAttachmentUploader and submits their upload ids under a client submission id. That id is
 * kept between attempts together with a fingerprint of type, content, contact and file hashes, so
 * retrying an unchanged form reuses it, while a changed form or rotated file ids gets a new one.
 * Byte counts from the uploader become a 0–100 percent, with coarse milestone log lines. Every
 * outcome logs analytics and deletes local attachment files.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.FeedbackSubmitRequest
import com.example.dymestyandroid.api.FeedbackSubmitWithAttachmentsRequest
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.feedback.FeedbackAttachmentUploadException
import com.example.dymestyandroid.feedback.FeedbackAttachmentUploader
import com.example.dymestyandroid.feedback.FeedbackLogSnapshot
import com.example.dymestyandroid.logging.AlignDiag

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import timber.log.Timber

class FeedbackViewModel(
    application: Application,
) : AndroidViewModel(application) {

    companion object {
        /**
         * Shared tag for every diagnostic line below, so one submission's trail can be filtered as
         * a whole.
         */
        private const val TAG = "FEEDBACK_ATTACH"

        /** Whether the current attachment count still leaves room for the log attachment. */
        fun canAddLogAttachment(currentCount: Int): Boolean =
            currentCount < 5

        /**
         * Reason carried by the exception raised when the log is requested but the day is null or
         * blank or the snapshot is missing. On a foreground failure it ends up in the state's
         * reason field.
         */
        const val REASON_LOG_SNAPSHOT_EMPTY = "LOG_SNAPSHOT_EMPTY"
        private val RETRYABLE_REASONS = setOf(
            "UPLOAD_INCOMPLETE",
            "SUBMISSION_IN_PROGRESS",
            "UPLOAD_IN_PROGRESS",
            "STORAGE_UNAVAILABLE",
        )
        private val ROTATE_ID_REASONS = setOf(
            "SUBMISSION_CONFLICT",
            "CLIENT_FILE_CONFLICT",
            "UPLOAD_ALREADY_USED",
        )
    }

    private val service: Service = ApiProvider.service
    /**
     * Every write replaces the whole value, mostly through copy, so collectors of uiState always
     * see a complete state.
     */
    private val _uiState = MutableStateFlow(FeedbackUiState())
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    /**
     * Deliberately survives a failed attempt, so the next attempt with the same fingerprint sends
     * the same id. It is cleared only after a successful submit or by invalidateSubmissionId.
     */
    private var clientSubmissionId: String? = null
    /**
     * Fingerprint of the form the current clientSubmissionId belongs to. Null means the id is not
     * yet bound to any form, so no comparison is made.
     */
    private var lastSubmissionFingerprint: String? = null
    /**
     * Sum of the non-negative attachment sizes and the denominator for percent. It is zero when
     * there are no attachments or every size is zero.
     */
    private var totalUploadBytes: Long = 0L
    private var uploadedBytes: Long = 0L
    /**
     * Minus one is below every milestone, so the first report of a pass always logs.
     */
    private var lastProgressMilestone: Int = -1

    /**
     * Four-argument entry point that passes no log and no attachments, so it always reaches the
     * no-attachment request.
     */
    fun submitFeedback(uid: Long, feedbackString: Int, feedbackContent: String, contactInfo: String) {
        startSubmit(
            uid = uid,
            feedbackString = feedbackString,
            feedbackContent = feedbackContent,
            contactInfo = contactInfo,
        )
    }

    /**
     * Submit feedback with optional attachments/log.
     * When attachments is empty and includeLog is false: legacy FeedbackSubmitRequest.
     */
    fun startSubmit(
        uid: Long,
        feedbackString: Int,
        feedbackContent: String,
        contactInfo: String,
        includeLog: Boolean = false,
        attachments: List<FeedbackAttachmentFile> = emptyList(),
        logDay: String? = null,
    ) {
        // A second submit while one is running is dropped, not queued. This holds after moving to
        // background too, because loading stays true until the work ends.
        if (_uiState.value.loading) {
            AlignDiag.i(TAG, "submit_ignored already_loading")
            return
        }
        // Replaces the whole state, which drops any success, error, reason or background flag left
        // from an earlier attempt.
        _uiState.value = FeedbackUiState(
            loading = true,
            showUploadProgress = true,
            submittedWithLog = includeLog,
        )
        uploadedBytes = 0L
        // Negative sizes count as zero, so for example sizes 300, -1 and 700 give a total of 1000.
        totalUploadBytes = attachments.sumOf { it.sizeBytes.coerceAtLeast(0) }
        lastProgressMilestone = -1
        // Forced so the starting milestone is logged together with the fresh totals.
        reportProgressMilestone(force = true)

        viewModelScope.launch {
            // Declared outside try so the catch block can count and delete the log attachment that
            // is added inside it.
            var effectiveAttachments = attachments
            try {
                if (includeLog) {
                    // A null or blank day fails before any file work and goes to the catch block
                    // like any other failure.
                    val day = logDay?.takeIf { it.isNotBlank() }
                        ?: throw FeedbackAttachmentUploadException.PrepareFailed(
                            "LOG_SNAPSHOT_EMPTY",
                            REASON_LOG_SNAPSHOT_EMPTY,
                        )
                    AlignDiag.i(TAG, "log_snapshot_start day=$day mediaCount=${attachments.size}")
                    // Snapshot and conversion touch files, so they run on the IO dispatcher, and
                    // the coroutine resumes in viewModelScope afterwards.
                    val snapshot = withContext(Dispatchers.IO) {
                        FeedbackLogSnapshot.snapshot(
                            this@FeedbackViewModel.getApplication(),
                            day,
                        )
                    }
                    // A null result and a file that no longer exists are both treated as an empty
                    // log.
                    if (snapshot == null || !snapshot.exists()) {
                        AlignDiag.i(TAG, "log_snapshot_fail day=$day reason=empty_or_missing")
                        throw FeedbackAttachmentUploadException.PrepareFailed(
                            "LOG_SNAPSHOT_EMPTY",
                            REASON_LOG_SNAPSHOT_EMPTY,
                        )
                    }
                    val logAttachment = withContext(Dispatchers.IO) {
                        FeedbackLogSnapshot.toLogAttachment(snapshot, day)
                    }
                    // The log is appended after the user's media. The totals are recomputed
                    // because the denominator grows: 1000 media bytes plus a 200-byte log give
                    // 1200, so 600 uploaded bytes read 50% instead of 60%.
                    effectiveAttachments = attachments + logAttachment
                    totalUploadBytes = effectiveAttachments.sumOf { it.sizeBytes.coerceAtLeast(0) }
                    uploadedBytes = 0L
                    lastProgressMilestone = -1
                    reportProgressMilestone(force = true)
                }

                val feedbackId = performSubmitFeedback(
                    uid = uid,
                    type = feedbackString,
                    content = feedbackContent,
                    contact = contactInfo,
                    includeLog = includeLog,
                    attachments = effectiveAttachments,
                )

                // Read after the submit returns, so a move to background made during the upload
                // decides how the result is shown.
                val willBackground = _uiState.value.runInBackground
                logUpdateAnalytics(
                    success = true,
                    includeLog = includeLog,
                    attachmentCount = effectiveAttachments.size,
                    background = willBackground,
                    feedbackId = feedbackId,
                )
                // Nobody is watching the dialog in background mode, so the state goes straight
                // back to the idle default instead of a success state.
                if (willBackground) {
                    AlignDiag.i(
                        TAG,
                        "submit_done_silent success=1",
                    )
                    cleanupLocalSnapshots(effectiveAttachments)
                    _uiState.value = FeedbackUiState()
                } else {
                    AlignDiag.i(
                        TAG,
                        "ui_success_dialog with_log=${if (includeLog) 1 else 0}",
                    )
                    cleanupLocalSnapshots(effectiveAttachments)
                    // The returned feedbackId goes only to analytics. The state keeps feedbackId
                    // null and shows 100%.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        showUploadProgress = false,
                        success = true,
                        error = null,
                        feedbackId = null,
                        attachmentReason = null,
                        uploadProgressPercent = 100,
                        submittedWithLog = includeLog,
                    )
                }
            } catch (e: Exception) {
                // Catches every Exception, including the prepare failures thrown above. The
                // message falls back to "submit_failed", and the uploader exception's reason, when
                // present, is preferred over the message in logs.
                val message = e.message ?: "submit_failed"
                val reason = (e as? FeedbackAttachmentUploadException)?.reason
                val willBackground = _uiState.value.runInBackground
                // A failure sends the generic submit_feedback event with result 0 and then
                // LogUpdateFail below. A success likewise sends submit_feedback from
                // performSubmitFeedback and then LogUpdateSus.
                ModuleAnalytics.logFeedback(
                    context = getApplication<Application>(),
                    action = "submit_feedback",
                    result = 0,
                    ext = mapOf(
                        "include_log" to if (includeLog) "1" else "0",
                        "attachment_count" to effectiveAttachments.size.toString(),
                        "background" to if (willBackground) "1" else "0",
                        "reason" to (reason ?: message),
                    ),
                )
                logUpdateAnalytics(
                    success = false,
                    includeLog = includeLog,
                    attachmentCount = effectiveAttachments.size,
                    background = willBackground,
                    reason = reason ?: message,
                )
                val logFailDiag = { suffix: String ->
                    Timber.tag(TAG).w(
                        e,
                        "%s",
                        "submit_fail reason=$suffix background=$willBackground",
                    )
                }
                logFailDiag(reason ?: message)
                // Runs on failure too, before the state changes, so any attachment with a
                // localPath, the log snapshot included, must be rebuilt for a later attempt.
                cleanupLocalSnapshots(effectiveAttachments)
                if (willBackground) {
                    AlignDiag.i(TAG, "submit_done_silent success=0 reason=${reason ?: message}")
                    _uiState.value = FeedbackUiState()
                } else {
                    AlignDiag.i(TAG, "ui_error_dialog reason=${reason ?: message}")
                    // Progress and includeLog are kept from the running state. reason stays null
                    // for errors that are not FeedbackAttachmentUploadException.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        showUploadProgress = false,
                        error = message,
                        success = false,
                        attachmentReason = reason,
                    )
                }
            }
        }
    }

    /** 用户点「后台发送」：不取消协程 */
    fun moveUploadToBackground() {
        // Only acts while a submission is running; otherwise an idle state would be marked as
        // backgrounded.
        if (!_uiState.value.loading) return
        AlignDiag.i(TAG, "ui_upload_background=1 pct=${_uiState.value.uploadProgressPercent}")
        // showUploadProgress drops but loading stays true, so startSubmit keeps rejecting new submits
        // until this one finishes and resets.
        _uiState.value = _uiState.value.copy(showUploadProgress = false, runInBackground = true)
    }

    fun reset() {
        // Leaves clientSubmissionId and the fingerprint alone, so an identical submit after reset
        // reuses the same id.
        _uiState.value = FeedbackUiState()
    }

    /** 表单改动后旋转 submissionId */
    fun invalidateSubmissionId(reason: String = "user_edit") {
        if (clientSubmissionId != null) {
            AlignDiag.i(TAG, "submission_id_rotate reason=$reason old=$clientSubmissionId")
        }
        // The fingerprint is cleared too, so ensureSubmissionId will not compare against the old
        // form and simply creates a fresh id.
        clientSubmissionId = null
        lastSubmissionFingerprint = null
    }

    fun clearError() {
        // success, loading and progress are left as they are.
        _uiState.value = _uiState.value.copy(error = null, attachmentReason = null)
    }

    private suspend fun performSubmitFeedback(
        uid: Long,
        type: Int,
        content: String,
        contact: String,
        includeLog: Boolean,
        attachments: List<FeedbackAttachmentFile>,
    ): String? {
        // Covers each attachment's clientFileId and hash in list order, so reordering the
        // attachments also counts as a change.
        val fingerprint = buildFingerprint(type, content, contact, attachments)
        AlignDiag.i(
            TAG,
            "submit_start uid=$uid type=$type includeLog=$includeLog " +
                "attachmentCount=${attachments.size} contentLen=${content.length} " +
                "background=${if (_uiState.value.runInBackground) 1 else 0} totalBytes=$totalUploadBytes",
        )

        // No attachments and no log: keep legacy Feedback API
        if (attachments.isEmpty()) {
            AlignDiag.i(TAG, "submit_branch=legacy_no_attachments")
            val response = withContext(Dispatchers.IO) {
                service.submitFeedback(
                    FeedbackSubmitRequest(
                        uid = uid,
                        type = type,
                        content = content,
                        contact = contact,
                    ),
                ).handle()
            }
            // Only code 200 counts as success. The server message, or "submit_failed" when it is
            // blank, becomes the exception text that the caller shows as the error.
            if (response.code != 200) {
                AlignDiag.i(TAG, "legacy_submit_fail code=${response.code} message=${response.message}")
                throw IllegalStateException(response.message.ifBlank { "submit_failed" })
            }
            ModuleAnalytics.logFeedback(
                context = getApplication<Application>(),
                action = "submit_feedback",
                result = 1,
                ext = mapOf(
                    "include_log" to if (includeLog) "1" else "0",
                    "attachment_count" to "0",
                    "background" to if (_uiState.value.runInBackground) "1" else "0",
                ),
            )
            AlignDiag.i(TAG, "legacy_submit_ok")
            // A successful legacy submit also clears the id and fingerprint, so the next
            // submission starts fresh.
            clientSubmissionId = null
            lastSubmissionFingerprint = null
            setProgressPercent(100)
            // This endpoint yields no feedback id. The null value reaches the analytics helper,
            // which leaves blank ids out.
            return null
        }

        AlignDiag.i(TAG, "submit_branch=with_attachments")
        // Must run before any upload, so the id for this form is created, reused or rotated before
        // prepare.
        ensureSubmissionId(fingerprint)
        // withInProgressRetry wraps the whole prepare-and-upload call. The progress callback
        // receives cumulative bytes, which onUploadProgressAbsolute treats as absolute values.
        var prepared = FeedbackAttachmentUploader.withInProgressRetry(operation = "prepare_upload") {
            FeedbackAttachmentUploader.prepareAndUpload(
                context = this@FeedbackViewModel.getApplication(),
                attachments = attachments,
                onUploadProgress = { total -> onUploadProgressAbsolute(total) },
            )
        }
        // Prepare may return files with new clientFileIds. If the set changed, the submission id
        // is rotated and bound to the new fingerprint.
        refreshSubmissionIdIfClientFileIdsRotated(attachments, prepared, type, content, contact)
        // Every prepared file must carry an uploadId. A single missing one aborts the submit with
        // S3Failed.
        var uploadIds = prepared.map { it.uploadId ?: throw FeedbackAttachmentUploadException.S3Failed(
            "Missing uploadIds after prepare/upload",
        ) }
        // With no known byte total, upload progress never moved, so the bar jumps to 99 to show
        // that only the final submit remains.
        if (totalUploadBytes <= 0L) {
            setProgressPercent(99)
        }
        // Normally already set by ensureSubmissionId; the fallback creates and stores an id if it
        // is null.
        val submissionId = clientSubmissionId
            ?: FeedbackAttachmentUploader.newClientSubmissionId().also { clientSubmissionId = it }
        AlignDiag.i(
            TAG,
            "submit_with_attachments_start clientSubmissionId=$submissionId uploadIds=$uploadIds",
        )
        val response = try {
            FeedbackAttachmentUploader.withInProgressRetry(operation = "submit_with_attachments") {
                withContext(Dispatchers.IO) {
                    val submitResponse = service.submitFeedbackWithAttachments(
                        FeedbackSubmitWithAttachmentsRequest(
                            clientSubmissionId = submissionId,
                            type = type,
                            content = content,
                            contact = contact,
                            uploadIds = uploadIds,
                        ),
                    ).handle()
                    // A 200 response whose result is false also fails. The reason comes from the
                    // body's data reason or from the message through extractReason.
                    if (submitResponse.code != 200 || submitResponse.result == false) {
                        val msg = submitResponse.message.ifBlank { "submit_failed" }
                        val reason = FeedbackAttachmentUploader.extractReason(
                            submitResponse.data?.reason,
                            submitResponse.message,
                        )
                        throw FeedbackAttachmentUploadException.SubmitFailed(
                            msg,
                            reason,
                            submitResponse.data?.uploadId,
                        )
                    }
                    submitResponse
                }
            }
        } catch (failed: FeedbackAttachmentUploadException.SubmitFailed) {
            // Only these two reasons, both meaning the server no longer holds the uploads, trigger
            // one re-upload and resubmit. Any other SubmitFailed is rethrown unchanged.
            if (failed.reason == "UPLOAD_NOT_FOUND" || failed.reason == "UPLOAD_EXPIRED") {
                AlignDiag.i(TAG, "reprepare_after_submit_fail reason=${failed.reason}")
                // Clearing uploadId on each prepared file sends them through prepareAndUpload
                // again. The byte counters reset so that progress restarts from zero.
                val refreshed = prepared.map { it.copy(uploadId = null) }
                uploadedBytes = 0L
                lastProgressMilestone = -1
                // Keeps the list that was just submitted, so file-id rotation is checked against
                // it rather than against the original input.
                val beforeRetry = prepared
                // This second prepare and its submit run once, without withInProgressRetry. Any
                // failure propagates to the catch block in startSubmit.
                prepared = FeedbackAttachmentUploader.prepareAndUpload(
                    context = this@FeedbackViewModel.getApplication(),
                    attachments = refreshed,
                    onUploadProgress = { total -> onUploadProgressAbsolute(total) },
                )
                refreshSubmissionIdIfClientFileIdsRotated(
                    beforeRetry,
                    prepared,
                    type,
                    content,
                    contact,
                )
                uploadIds = prepared.map { it.uploadId ?: throw FeedbackAttachmentUploadException.S3Failed(
                    "Missing uploadIds after prepare/upload",
                ) }
                withContext(Dispatchers.IO) {
                    val retrySubmissionId = clientSubmissionId
                        ?: FeedbackAttachmentUploader.newClientSubmissionId().also { clientSubmissionId = it }
                    val retryResponse = service.submitFeedbackWithAttachments(
                        FeedbackSubmitWithAttachmentsRequest(
                            clientSubmissionId = retrySubmissionId,
                            type = type,
                            content = content,
                            contact = contact,
                            uploadIds = uploadIds,
                        ),
                    ).handle()
                    if (retryResponse.code != 200 || retryResponse.result == false) {
                        val msg = retryResponse.message.ifBlank { "submit_failed" }
                        val reason = FeedbackAttachmentUploader.extractReason(
                            retryResponse.data?.reason,
                            retryResponse.message,
                        )
                        throw FeedbackAttachmentUploadException.SubmitFailed(
                            msg,
                            reason,
                            retryResponse.data?.uploadId,
                        )
                    }
                    retryResponse
                }
            } else {
                throw failed
            }
        }
        // Null when the body has no data, in which case analytics receives an empty feedback_id.
        val feedbackId = response.data?.feedbackId
        ModuleAnalytics.logFeedback(
            context = getApplication<Application>(),
            action = "submit_feedback",
            result = 1,
            ext = mapOf(
                "include_log" to if (includeLog) "1" else "0",
                "attachment_count" to attachments.size.toString(),
                "background" to if (_uiState.value.runInBackground) "1" else "0",
                "feedback_id" to (feedbackId ?: ""),
            ),
        )
        AlignDiag.i(
            TAG,
            "submit_with_attachments_ok feedbackId=$feedbackId attachmentCount=${response.data?.attachmentCount}",
        )
        // Success ends the id's life, so even an identical form submitted next gets a new id.
        clientSubmissionId = null
        lastSubmissionFingerprint = null
        setProgressPercent(100)
        return feedbackId
    }

    /**
     * Prepare 回传的是「累计已传字节」绝对值；须相对 total 换算。
     */
    private fun onUploadProgressAbsolute(absoluteUploadedBytes: Long) {
        // The callback reports cumulative bytes, not a delta. For example, total 1200 and absolute
        // 600 give 50, and anything at or above the total is capped at 99, so only a confirmed
        // submit shows 100.
        uploadedBytes = absoluteUploadedBytes.coerceAtLeast(0L)
        val pct = if (totalUploadBytes > 0L) {
            ((uploadedBytes * 100L) / totalUploadBytes).toInt().coerceIn(0, 99)
        } else {
            // With no known total, upload progress stays at zero.
            0
        }
        setProgressPercent(pct)
    }

    private fun setProgressPercent(pct: Int) {
        val clamped = pct.coerceIn(0, 100)
        // An unchanged percent skips the state write but still runs the milestone check.
        if (_uiState.value.uploadProgressPercent == clamped) {
            reportProgressMilestone(force = false)
            return
        }
        _uiState.value = _uiState.value.copy(uploadProgressPercent = clamped)
        reportProgressMilestone(force = false)
    }

    private fun reportProgressMilestone(force: Boolean) {
        val pct = _uiState.value.uploadProgressPercent
        // Floors the percent to the last quarter: 60 gives 50, 99 gives 75, and only 100 gives
        // 100.
        val milestone = listOf(0, 25, 50, 75, 100).lastOrNull { it <= pct } ?: 0
        // Logs only on entering a new quarter, so a pass produces at most five lines unless
        // forced.
        if (milestone != lastProgressMilestone || force) {
            lastProgressMilestone = milestone
            AlignDiag.i(
                TAG,
                "progress_milestone pct=$milestone uploaded=$uploadedBytes total=$totalUploadBytes",
            )
        }
    }

    private fun logUpdateAnalytics(
        success: Boolean,
        includeLog: Boolean,
        attachmentCount: Int,
        background: Boolean,
        reason: String? = null,
        feedbackId: String? = null,
    ) {
        // Fixed event names used for both submission paths and for background and foreground
        // alike.
        val event = if (success) {
            "LogUpdateSus"
        } else {
            "LogUpdateFail"
        }
        ModuleAnalytics.logFeedback(
            context = getApplication<Application>(),
            action = event,
            result = if (success) 1 else 0,
            ext = buildMap {
                put("include_log", if (includeLog) "1" else "0")
                put("attachment_count", attachmentCount.toString())
                put("background", if (background) "1" else "0")
                // Blank reasons and ids are omitted from the map rather than sent as empty
                // strings.
                if (!reason.isNullOrBlank()) put("reason", reason)
                if (!feedbackId.isNullOrBlank()) put("feedback_id", feedbackId)
            },
        )
    }

    private fun cleanupLocalSnapshots(attachments: List<FeedbackAttachmentFile>) {
        attachments.forEach { att ->
            if (att.localPath != null) {
                // Any exception from delete is swallowed and reported as deleted=false.
                // Attachments without a localPath are left alone.
                val deleted = runCatching { File(att.localPath).delete() }.getOrDefault(false)
                AlignDiag.i(TAG, "log_snapshot_deleted path=${att.localPath} deleted=$deleted")
            }
        }
    }

    private fun ensureSubmissionId(fingerprint: String) {
        // A stored fingerprint that differs means the form changed since the id was created, so
        // the id is rotated. A null stored fingerprint, on a first attempt or after a success,
        // never rotates here.
        if (lastSubmissionFingerprint != null && lastSubmissionFingerprint != fingerprint) {
            invalidateSubmissionId(reason = "content_or_attachments_changed")
        }
        if (clientSubmissionId == null) {
            clientSubmissionId = FeedbackAttachmentUploader.newClientSubmissionId()
            AlignDiag.i(TAG, "submission_id_new id=$clientSubmissionId")
        } else {
            AlignDiag.i(TAG, "submission_id_reuse id=$clientSubmissionId")
        }
        // Binds the current id to this form so the next attempt can compare against it.
        lastSubmissionFingerprint = fingerprint
    }

    private fun refreshSubmissionIdIfClientFileIdsRotated(
        before: List<FeedbackAttachmentFile>,
        after: List<FeedbackAttachmentFile>,
        type: Int,
        content: String,
        contact: String,
    ) {
        // Compared as sets, so order and duplicates are ignored and only a different set of ids
        // counts as rotated.
        val beforeIds = before.map { it.clientFileId }.toSet()
        val afterIds = after.map { it.clientFileId }.toSet()
        if (beforeIds == afterIds) return
        invalidateSubmissionId(reason = "prepare_409")
        // The fingerprint is built from the post-prepare list, so a later retry with those same
        // file ids reuses the new submission id.
        ensureSubmissionId(buildFingerprint(type, content, contact, after))
    }

    private fun buildFingerprint(
        type: Int,
        content: String,
        contact: String,
        attachments: List<FeedbackAttachmentFile>,
    ): String {
        val attachmentPart = attachments
            .map { "${it.clientFileId}:${it.sha256Base64}" }
            .joinToString(",")
        // Fields are joined with a bar and attachments with commas. For example, type 2, content
        // "hi", empty contact and one file f1 with hash H give "2|hi||f1:H".
        return "$type|$content|$contact|$attachmentPart"
    }

}
