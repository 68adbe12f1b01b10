/*
 * Stands in for the app backend's feedback endpoints and for the storage service its attachments
 * go to: /api/feedback/submit (no attachments), /api/feedback/attachments/prepare (one pre-signed
 * POST form per file), the form's target POST /s3/feedback-upload (multipart, fields first, file
 * last; the stored bytes must match the declared size and SHA-256) and
 * /api/feedback/submit-with-attachments (idempotent per clientSubmissionId). Failures carry the
 * server's reason code in both data.reason and the message, as the app reads either.
 */
package com.rennorio.stubs.backend

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64

class FeedbackUpload(
    val uploadId: String,
    val uid: Long,
    val clientFileId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val expiresAt: Instant,
) {
    /** Bytes received by the storage endpoint; null until the form was posted. */
    var bytes: ByteArray? = null
    /** The submission that used this upload, if any. */
    var submissionId: String? = null
}

class FeedbackEntry(
    val id: String,
    val uid: Long,
    val type: Int,
    val content: String,
    val contact: String,
    val uploadIds: List<String>,
    val clientSubmissionId: String?,
    val createTime: String = Json.now(),
)

class FeedbackState {
    val uploads = linkedMapOf<String, FeedbackUpload>()
    val feedbacks = mutableListOf<FeedbackEntry>()
    /** How long a prepared form stays usable. */
    var formTtlSeconds: Long = 15 * 60
    /** Set to true to answer prepare with ATTACHMENTS_DISABLED. */
    var attachmentsDisabled: Boolean = false
}

private const val MIB = 1024L * 1024

/** Largest size the server takes per MIME type (0 = not accepted). */
private fun maxBytesFor(mime: String): Long {
    val m = mime.substringBefore(';').trim().lowercase()
    return when {
        m.startsWith("image/") -> 20 * MIB
        m.startsWith("video/") -> 100 * MIB
        m.startsWith("audio/") -> 50 * MIB
        m == "text/plain" -> 50 * MIB
        else -> 0L
    }
}

private fun Call.feedback(): FeedbackState = state.area("feedback") { FeedbackState() }

private fun failWith(code: Int, reason: String, retryable: Boolean = false, uploadId: String? = null) =
    Json.fail(code, reason, linkedMapOf("reason" to reason, "uploadId" to uploadId, "retryable" to retryable))

internal fun feedbackRoutes(routes: Routes) {
    // FeedbackSubmitRequest {uid, type, content, contact}
    routes.post("/api/feedback/submit") { call ->
        val user = call.user
        val uid = call.body.long("uid")
        if (uid != null && uid > 0 && uid != user.id) return@post Json.fail(403, "Not your account")
        val type = call.body.int("type") ?: return@post failWith(400, "INVALID_FEEDBACK_TYPE")
        if (type !in 0..1) return@post failWith(400, "INVALID_FEEDBACK_TYPE")
        val content = call.body.str("content").orEmpty()
        val entry = FeedbackEntry("fb_${call.state.nextId()}", user.id, type, content, call.body.str("contact").orEmpty(), emptyList(), null)
        call.feedback().feedbacks += entry
        Json.ok(entry.id)
    }

    // FeedbackAttachmentsPrepareRequest {files: [{clientFileId, fileName, mimeType, sizeBytes, sha256}]}
    //   -> FeedbackAttachmentsPrepareData {files: [{clientFileId, uploadId, uploadUrl, fields, expiresAt, uploadExpiresAt}]}
    routes.post("/api/feedback/attachments/prepare") { call ->
        val user = call.user
        val fb = call.feedback()
        if (fb.attachmentsDisabled) return@post failWith(403, "ATTACHMENTS_DISABLED")
        val files = call.body.opt("files")?.asJsonArray?.map { it.asJsonObject } ?: throw BadRequest("missing files")
        if (files.isEmpty() || files.size > 5) return@post failWith(400, "TOO_MANY_FILES")
        var total = 0L
        for (f in files) {
            val mime = f.need("mimeType")
            val size = f.long("sizeBytes") ?: 0L
            val max = maxBytesFor(mime)
            if (max <= 0L) return@post failWith(400, "UNSUPPORTED_MEDIA")
            if (size > max || (size <= 0L && mime != "text/plain")) return@post failWith(400, "FILE_TOO_LARGE")
            total += size
        }
        if (total > 200 * MIB) return@post failWith(400, "TOTAL_TOO_LARGE")
        // A clientFileId already prepared for another file of this user is a conflict (409).
        for (f in files) {
            val id = f.need("clientFileId")
            val clash = fb.uploads.values.firstOrNull { it.uid == user.id && it.clientFileId == id }
            if (clash != null && clash.submissionId != null) return@post failWith(409, "CLIENT_FILE_CONFLICT")
        }
        // The form points back at the address the app used (its Host header).
        val base = call.header("Host")?.let { "http://$it" } ?: call.request.requestUrl!!.let { "${it.scheme}://${it.host}:${it.port}" }
        val expires = Instant.now().plusSeconds(fb.formTtlSeconds)
        val items = files.map { f ->
            val upload = FeedbackUpload(
                uploadId = "up_${call.state.nextId()}",
                uid = user.id,
                clientFileId = f.need("clientFileId"),
                fileName = f.need("fileName"),
                mimeType = f.need("mimeType"),
                sizeBytes = f.long("sizeBytes") ?: 0L,
                sha256 = f.str("sha256").orEmpty(),
                expiresAt = expires,
            )
            fb.uploads[upload.uploadId] = upload
            linkedMapOf(
                "clientFileId" to upload.clientFileId,
                "uploadId" to upload.uploadId,
                "uploadUrl" to "$base/s3/feedback-upload",
                "fields" to linkedMapOf(
                    "key" to "feedback/${user.id}/${upload.uploadId}/${upload.fileName}",
                    "x-upload-id" to upload.uploadId,
                    "Content-Type" to upload.mimeType,
                ),
                "expiresAt" to expires.toString(),
                "uploadExpiresAt" to expires.plusSeconds(3600).toString(),
            )
        }
        Json.ok(linkedMapOf("files" to items))
    }

    // The pre-signed POST target: multipart/form-data with the prepared fields and a "file" part.
    // Answers 204 like a storage service; 400/403 for a bad or expired form.
    routes.post("/s3/feedback-upload", auth = false) { call ->
        val parts = Multipart.parse(call.request.getHeader("Content-Type"), call.request.body.clone().readByteArray())
            ?: return@post Json.status(400)
        val uploadId = parts.firstOrNull { it.name == "x-upload-id" }?.text() ?: return@post Json.status(403)
        val upload = call.feedback().uploads[uploadId] ?: return@post Json.status(403)
        if (Instant.now().isAfter(upload.expiresAt)) return@post Json.status(403)
        val file = parts.lastOrNull()?.takeIf { it.name == "file" } ?: return@post Json.status(400)
        if (upload.sizeBytes > 0 && file.data.size.toLong() != upload.sizeBytes) return@post Json.status(400)
        if (upload.sha256.isNotEmpty()) {
            val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file.data))
            if (digest != upload.sha256) return@post Json.status(400)
        }
        upload.bytes = file.data
        Json.status(204)
    }

    // FeedbackSubmitWithAttachmentsRequest {clientSubmissionId, type, content, contact, uploadIds}
    //   -> FeedbackSubmitWithAttachmentsData {feedbackId, attachmentCount}
    routes.post("/api/feedback/submit-with-attachments") { call ->
        val user = call.user
        val fb = call.feedback()
        val submissionId = call.body.need("clientSubmissionId")
        fb.feedbacks.firstOrNull { it.uid == user.id && it.clientSubmissionId == submissionId }?.let { done ->
            return@post Json.ok(linkedMapOf("feedbackId" to done.id, "attachmentCount" to done.uploadIds.size))
        }
        val type = call.body.int("type") ?: return@post failWith(400, "INVALID_FEEDBACK_TYPE")
        if (type !in 0..1) return@post failWith(400, "INVALID_FEEDBACK_TYPE")
        val uploadIds = call.body.opt("uploadIds")?.asJsonArray?.map { it.asString }.orEmpty()
        for (id in uploadIds) {
            val upload = fb.uploads[id]
            when {
                upload == null || upload.uid != user.id -> return@post failWith(404, "UPLOAD_NOT_FOUND", uploadId = id)
                upload.submissionId != null -> return@post failWith(409, "UPLOAD_ALREADY_USED", uploadId = id)
                upload.bytes == null && Instant.now().isAfter(upload.expiresAt) ->
                    return@post failWith(410, "UPLOAD_EXPIRED", uploadId = id)
                upload.bytes == null -> return@post failWith(409, "UPLOAD_INCOMPLETE", uploadId = id)
            }
        }
        val entry = FeedbackEntry("fb_${call.state.nextId()}", user.id, type, call.body.str("content").orEmpty(),
            call.body.str("contact").orEmpty(), uploadIds, submissionId)
        uploadIds.forEach { fb.uploads[it]!!.submissionId = submissionId }
        fb.feedbacks += entry
        Json.ok(linkedMapOf("feedbackId" to entry.id, "attachmentCount" to uploadIds.size))
    }
}

/** A small multipart/form-data reader for the storage endpoint (binary-safe). */
internal object Multipart {
    class Part(val name: String?, val fileName: String?, val data: ByteArray) {
        fun text(): String = String(data, Charsets.UTF_8)
    }

    fun parse(contentType: String?, body: ByteArray): List<Part>? {
        val boundary = contentType?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("boundary=") }?.substringAfter("boundary=")?.trim('"') ?: return null
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) return null
        while (true) {
            pos += delimiter.size
            // "--" after a delimiter ends the body.
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            pos += 2 // CRLF
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) return null
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val next = indexOf(body, delimiter, headerEnd + 4)
            if (next < 0) return null
            val data = body.copyOfRange(headerEnd + 4, next - 2) // strip the CRLF before the delimiter
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            fun param(key: String) = Regex("$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts += Part(param("name"), param("filename"), data)
            pos = next
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
