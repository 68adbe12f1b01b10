/*
 * Checks a batch of feedback attachments on the device, gets pre-signed POST forms for them from
 * the backend, uploads each file to S3 and returns copies that carry the server's uploadId.
 * prepareAndUpload drives the flow: validateLocal runs first, then prepareOnceOrRotateOn409. That
 * call may overwrite clientFileIds in the shared working list before the per-file loop reads them.
 * The loop re-prepares expired forms and uploads each file, retrying a failed upload once.
 * Failures are FeedbackAttachmentUploadException subtypes, and their reason and retryable values
 * drive withInProgressRetry's backoff.
 */
package com.example.dymestyandroid.feedback

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.FeedbackAttachmentPrepareFile
import com.example.dymestyandroid.api.FeedbackAttachmentPrepareItem
import com.example.dymestyandroid.api.FeedbackAttachmentsPrepareRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.logging.AlignDiag
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Prepares feedback attachments and uploads them to S3 via pre-signed POST forms.
 */
object FeedbackAttachmentUploader {

    private const val TAG = "FEEDBACK_ATTACH"
    /**
     * Upper bound on how many times withInProgressRetry runs its block; after the last failure it
     * still waits once before throwing.
     */
    private const val IN_PROGRESS_MAX_RETRIES = 3
    /**
     * Reasons that trigger a clientFileId rotation even when the status code is not 409.
     */
    private val PREPARE_409_ROTATE_REASONS = setOf(
        "CLIENT_FILE_CONFLICT",
        "UPLOAD_ALREADY_USED",
        "SUBMISSION_CONFLICT",
    )

    /**
     * An empty list passes. Otherwise the rules are: at most 5 files, each MIME type must have a
     * positive limit, and each size must fit that limit. The running total is checked after every
     * file, so three 80 MiB files fail on the third with TOTAL_TOO_LARGE.
     */
    @Throws(FeedbackAttachmentUploadException.LocalValidation::class)
    fun validateLocal(attachments: List<FeedbackAttachmentFile>) {
        if (attachments.isEmpty()) return
        if (attachments.size > 5) {
            throw FeedbackAttachmentUploadException.LocalValidation(
                FeedbackAttachmentValidationError.TOO_MANY,
                "Too many attachments (max 5)",
            )
        }
        var total = 0L
        for (file in attachments) {
            val maxBytes = FeedbackAttachmentLimits.maxBytesForMime(file.mimeType)
            if (maxBytes <= 0L) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.UNSUPPORTED_MEDIA,
                    "Unsupported media: ${file.mimeType}",
                )
            }
            // A zero or negative size is rejected here as FILE_TOO_LARGE for every type except
            // logs, so log files may be empty.
            if ((!FeedbackAttachmentLimits.isLog(file.mimeType) && file.sizeBytes <= 0L) ||
                file.sizeBytes > maxBytes
            ) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.FILE_TOO_LARGE,
                    "File too large: ${file.fileName}",
                )
            }
            // Only log types with a negative size get this far.
            if (file.sizeBytes < 0L) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.FILE_TOO_LARGE,
                    "Invalid size: ${file.fileName}",
                )
            }
            total += file.sizeBytes
            // 200 MiB
            if (total > 209715200L) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.TOTAL_TOO_LARGE,
                    "Total attachments exceed 200 MiB",
                )
            }
        }
    }

    /**
     * Takes 28 of the 32 hex characters of a random UUID, so an id is 31 characters long with its
     * prefix; the submission id below is 32.
     */
    fun newClientFileId(): String = "fb-${UUID.randomUUID().toString().replace("-", "").take(28)}"

    fun newClientSubmissionId(): String = "fbs-${UUID.randomUUID().toString().replace("-", "").take(28)}"

    /**
     * Validates locally, prepares pre-signed POST forms, uploads to S3, returns rows with uploadId.
     * [onUploadProgress] receives cumulative bytes uploaded across all S3 uploads in this call.
     */
    suspend fun prepareAndUpload(
        context: Context,
        attachments: List<FeedbackAttachmentFile>,
        onUploadProgress: ((Long) -> Unit)? = null,
    ): List<FeedbackAttachmentFile> = withContext(Dispatchers.IO) {
        validateLocal(attachments)
        // An empty batch returns before any network call.
        if (attachments.isEmpty()) return@withContext emptyList()

        AlignDiag.i(TAG, "prepare_start count=${attachments.size} totalBytes=${attachments.sumOf { it.sizeBytes }}")

        // Working copies with uploadId cleared; prepare may rotate their clientFileIds in place.
        var working = attachments.map { it.copy(uploadId = null) }.toMutableList()
        // The working list is passed in mutable because a conflict rotates its clientFileIds in
        // place. The loop below must read those rotated ids.
        val prepared = prepareOnceOrRotateOn409(working, onUploadProgress)

        // Forms are keyed by the same clientFileId used for this submission — never assume index alignment.
        val byClientFileId = prepared.associateBy { it.clientFileId }
        var completedS3Bytes = 0L
        // Files upload one after another in input order. The returned list keeps that order.
        for (index in working.indices) {
            var file = working[index]
            var item = byClientFileId[file.clientFileId]
                ?: throw FeedbackAttachmentUploadException.PrepareFailed(
                    "Missing prepare item for ${file.clientFileId}",
                )

            // When the upload id itself has expired, the file gets a new clientFileId and only
            // that file is re-prepared. The working entry is replaced so the returned row matches
            // the new id.
            if (isExpired(item.uploadExpiresAt)) {
                AlignDiag.i(TAG, "upload_id_expired clientFileId=${file.clientFileId} → new clientFileId")
                val regenerated = file.copy(clientFileId = newClientFileId())
                working[index] = regenerated
                file = regenerated
                // first() always has an item here, because prepareOnce throws when the item count
                // differs from the file count.
                item = prepareOnce(listOf(file)).first()
            } else if (isExpired(item.expiresAt)) {
                AlignDiag.i(TAG, "form_expired clientFileId=${file.clientFileId} → re-prepare")
                item = prepareOnce(listOf(file)).first()
            }

            // Per-file progress is offset by the bytes of files already finished. For files of 100
            // and 50 bytes, 20 bytes sent of the second file reports 120.
            val fileProgress: (Long) -> Unit = { sent ->
                onUploadProgress?.invoke(completedS3Bytes + sent.coerceAtLeast(0L))
            }

            try {
                FeedbackS3PostUploader.upload(
                    context = context,
                    uploadUrl = item.uploadUrl,
                    fields = item.fields,
                    uri = file.uri,
                    fallbackLocalPath = file.localPath,
                    fileName = file.fileName,
                    mimeType = file.mimeType,
                    sizeBytes = file.sizeBytes,
                    clientFileId = file.clientFileId,
                    uploadId = item.uploadId,
                    onProgress = fileProgress,
                )
            } catch (e: Exception) {
                // If the form is expired, or within 30 s of expiring, by the time the upload
                // fails, it is not retried. The failure carries the form's uploadId.
                if (isExpired(item.expiresAt)) {
                    throw FeedbackAttachmentUploadException.S3Failed(
                        e.message ?: "S3 upload failed",
                        item.uploadId,
                    )
                }
                // Otherwise the same form is tried exactly once more, and the same progress
                // callback restarts from completedS3Bytes.
                AlignDiag.i(TAG, "s3_retry_same_form clientFileId=${file.clientFileId}")
                try {
                    FeedbackS3PostUploader.upload(
                        context = context,
                        uploadUrl = item.uploadUrl,
                        fields = item.fields,
                        uri = file.uri,
                        fallbackLocalPath = file.localPath,
                        fileName = file.fileName,
                        mimeType = file.mimeType,
                        sizeBytes = file.sizeBytes,
                        clientFileId = file.clientFileId,
                        uploadId = item.uploadId,
                        onProgress = fileProgress,
                    )
                } catch (retryError: Exception) {
                    throw FeedbackAttachmentUploadException.S3Failed(
                        retryError.message ?: "S3 upload failed",
                        item.uploadId,
                    )
                }
            }

            // A negative size is clamped so the running total never goes down. The exact total is
            // then reported at each file boundary.
            completedS3Bytes += file.sizeBytes.coerceAtLeast(0L)
            onUploadProgress?.invoke(completedS3Bytes)

            // A row gets its uploadId only after its upload succeeds. Any earlier throw fails the
            // whole call.
            working[index] = file.copy(uploadId = item.uploadId)
        }

        AlignDiag.i(TAG, "upload_all_ok count=${working.size} uploadIds=${working.map { it.uploadId }}")
        working
    }

    /**
     * Prepare before any S3 upload. On a 409 or a known rotate-safe reason, assign new clientFileId
     * for every file in the batch and re-prepare once.
     */
    @Throws(FeedbackAttachmentUploadException.PrepareFailed::class)
    internal suspend fun prepareOnceOrRotateOn409(
        working: MutableList<FeedbackAttachmentFile>,
        onUploadProgress: ((Long) -> Unit)?,
    ): List<FeedbackAttachmentPrepareItem> {
        return try {
            prepareOnce(working)
        } catch (e: FeedbackAttachmentUploadException.PrepareFailed) {
            // Failures that are not conflicts propagate unchanged.
            if (!isPrepare409Conflict(e)) throw e
            val oldIds = working.map { it.clientFileId }
            // Every file in the batch gets a new id, not just the conflicting one, and any
            // uploadId is cleared.
            for (i in working.indices) {
                working[i] = working[i].copy(clientFileId = newClientFileId(), uploadId = null)
            }
            val reason = e.reason
            val statusCode = e.code
            val newIds = working.map { it.clientFileId }
            AlignDiag.i(
                TAG,
                "prepare_409_rotate reason=$reason code=$statusCode oldIds=$oldIds newIds=$newIds",
            )
            onUploadProgress?.invoke(0L)
            // The second prepare is not caught, so at most one rotation happens per call.
            prepareOnce(working)
        }
    }

    private fun isPrepare409Conflict(e: FeedbackAttachmentUploadException.PrepareFailed): Boolean {
        // A 409 code is enough on its own. Otherwise the reason must be in the rotate set, so a
        // 400 with UPLOAD_ALREADY_USED also rotates.
        if (e.code == 409) return true
        return e.reason in PREPARE_409_ROTATE_REASONS
    }

    @Throws(FeedbackAttachmentUploadException.PrepareFailed::class)
    internal suspend fun prepareOnce(
        files: List<FeedbackAttachmentFile>,
    ): List<FeedbackAttachmentPrepareItem> {
        val request = FeedbackAttachmentsPrepareRequest(
            files = files.map { file ->
                FeedbackAttachmentPrepareFile(
                    clientFileId = file.clientFileId,
                    fileName = file.fileName,
                    mimeType = file.mimeType,
                    sizeBytes = file.sizeBytes,
                    sha256 = file.sha256Base64,
                )
            },
        )
        AlignDiag.i(
            TAG,
            "prepare_request count=${files.size} ids=${files.map { it.clientFileId }} sizes=${files.map { it.sizeBytes }} shaPrefix=${files.map { it.sha256Prefix() }}",
        )
        val response = ApiProvider.service.prepareFeedbackAttachments(request).handle()
        // Success needs code 200 and a result that is not explicitly false; a null result counts
        // as success.
        if (response.code == 200 && response.result != false) {
            val data = response.data
            val items = data?.files ?: emptyList()
            // Missing data becomes an empty list, so a non-empty request with no data fails here.
            // This check guarantees callers one item per requested file.
            if (items.size != files.size) {
                throw FeedbackAttachmentUploadException.PrepareFailed(
                    "prepare response size mismatch: got ${items.size} expect ${files.size}",
                )
            }
            AlignDiag.i(TAG, "prepare_ok uploadIds=${items.map { it.uploadId }} expiresAt=${items.map { it.expiresAt }}")
            return items
        }
        val data = response.data
        // A non-blank reason from the response data wins. Otherwise the reason is scanned from the
        // message.
        val reason = extractReason(data?.reason, response.message)
        Timber.tag(TAG).w("%s", "prepare_fail code=${response.code} message=${response.message} reason=$reason")
        val message = response.message.ifBlank { "prepare failed" }
        // UPLOAD_INCOMPLETE is not in this set, so it is retryable only when the server's data
        // sets retryable.
        val retryable = reason in setOf(
            "SUBMISSION_IN_PROGRESS",
            "UPLOAD_IN_PROGRESS",
            "STORAGE_UNAVAILABLE",
            "UPLOAD_QUOTA",
        ) || data?.retryable == true
        throw FeedbackAttachmentUploadException.PrepareFailed(
            message,
            reason,
            retryable,
            response.code,
        )
    }

    fun extractReason(dataReason: String?, message: String?): String? {
        // A blank or null dataReason falls through to message matching.
        if (!dataReason.isNullOrBlank()) return dataReason
        return guessReasonFromMessage(message)
    }

    fun guessReasonFromMessage(message: String?): String? {
        if (message.isNullOrBlank()) return null
        // Returns the first code in this list order that appears as a case-sensitive substring of
        // the message. For example, "x: FILE_TOO_LARGE" yields FILE_TOO_LARGE, and text with no
        // listed code yields null.
        return listOf(
            "UNSUPPORTED_MEDIA",
            "FILE_TOO_LARGE",
            "TOTAL_TOO_LARGE",
            "FILE_MISMATCH",
            "DUPLICATE_FILE",
            "INVALID_FEEDBACK_TYPE",
            "LOGIN_REQUIRED",
            "UPLOAD_NOT_FOUND",
            "UPLOAD_EXPIRED",
            "UPLOAD_INCOMPLETE",
            "SUBMISSION_IN_PROGRESS",
            "UPLOAD_IN_PROGRESS",
            "SUBMISSION_CONFLICT",
            "CLIENT_FILE_CONFLICT",
            "UPLOAD_ALREADY_USED",
            "UPLOAD_QUOTA",
            "STORAGE_UNAVAILABLE",
            "ATTACHMENTS_DISABLED",
        ).firstOrNull { message.contains(it) }
    }

    internal fun isExpired(iso: String?): Boolean {
        // A missing, blank or unparseable timestamp never counts as expired, so re-prepare is
        // skipped in those cases.
        if (iso.isNullOrBlank()) return false
        return try {
            // There is a 30-second margin: a form expiring 20 s from now already counts as
            // expired.
            Instant.parse(iso).isBefore(Instant.now().plusSeconds(30))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs block and retries only in-progress failures that are also marked retryable. Waits grow
     * linearly at 500, 1000 and 1500 ms, and the last error is rethrown when attempts run out.
     */
    suspend fun <T> withInProgressRetry(
        operation: String,
        block: suspend () -> T,
    ): T {
        var attempt = 0
        var lastError: FeedbackAttachmentUploadException? = null
        while (attempt < IN_PROGRESS_MAX_RETRIES) {
            try {
                return block()
            } catch (e: FeedbackAttachmentUploadException) {
                val reason = e.reason
                val inProgress = reason == "SUBMISSION_IN_PROGRESS" ||
                    reason == "UPLOAD_IN_PROGRESS" ||
                    reason == "UPLOAD_INCOMPLETE"
                // Any other exception type, a different reason, or a non-retryable failure is
                // thrown at once without waiting.
                if (!inProgress || !e.retryable) throw e
                lastError = e
                attempt++
                val waitMs = (500L * attempt)
                AlignDiag.i(TAG, "$operation in_progress_retry attempt=$attempt reason=$reason waitMs=$waitMs")
                delay(waitMs)
            }
        }
        // lastError is set whenever the loop ran at least once, so the SubmitFailed fallback
        // applies only if the retry bound is zero or less.
        throw lastError ?: FeedbackAttachmentUploadException.SubmitFailed(
            "$operation retries exhausted",
        )
    }

    /** First characters of the file's digest, enough to tell files apart in the logs. */
    private fun FeedbackAttachmentFile.sha256Prefix(): String = sha256Base64.take(8)
}
