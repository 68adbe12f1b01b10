/*
 * Stands in for the app backend's recording endpoints and for the storage service the recordings
 * go to: the upload ticket POST /v1/files/upload (a pre-signed PUT URL), the PUT target
 * /s3/recordings/{uid}/{id}/{name} and its signed GET, speech-to-text (/api/v2speech/v2/...; the
 * stand-in cuts the stored audio into speech segments by its loudness and describes each one, it
 * does not recognise words), the user's cloud files (/api/user/files, file/detail, presign-get,
 * files/update, update/filename, remove/records), the recording folders (/api/user/folders/...)
 * and the recording-time account (getUserRecordTime). Times are seconds, as the app reads them.
 */
package com.rennorio.stubs.backend

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.sqrt

/** One piece of recognised speech, as the app's Segment (seconds). */
class SpeechSegment(val start: Double, val end: Double, val speakerId: String, val text: String) {
    fun toJson(): Map<String, Any?> = linkedMapOf("start" to start, "end" to end, "speaker_id" to speakerId, "text" to text)
}

/** A recording folder (the app's UserFolderResp); "Default" is every user's own first folder. */
class RecordingFolder(
    val id: Long,
    val uid: Long,
    val groupCode: String,
    var groupName: String,
    val parentId: Long = 0L,
    val metadata: String? = null,
    val groupType: String? = null,
    val createdAt: String = serverTime(),
) {
    var updatedAt: String = createdAt
    /** 1 = live; removed folders stay with 0 so their code is never handed out again. */
    var status: Int = 1
}

/**
 * A recording the user has in the cloud. Summary fields are kept here for the summary endpoints of
 * other areas (`state.recordings().files[operationId]`).
 */
class RecordingFile(
    val id: Long,
    val uid: Long,
    val operationId: String,
    var filename: String,
    /** Storage key of the audio ("recordings/{uid}/{id}/{name}"). */
    val localPath: String,
    var userGroupCode: String,
    val duration: Int,
    val sourceType: Int?,
    val language: String?,
    val createdAt: String = serverTime(),
) {
    var filenameUpdated: Int = 0
    var transcribeStatus: String = "processing"
    var segments: List<SpeechSegment> = emptyList()
    var transcript: String = ""
    /** When the transcript counts as done (epoch ms); see RecordingState.sttDelayMs. */
    var readyAtMs: Long = 0L
    var summary: String? = null
    var summaryStatus: String? = null
    var aiSummaryStatus: String? = null
    var summaryLanguage: String? = null
    var pipelineMode: String? = null
    var noiseReductionFilePath: String? = null
}

/** A stored object of the storage service and the ticket that let it be written. */
class StoredAudio(
    val key: String,
    val uid: Long,
    val fileName: String,
    val recordTime: Int,
    val sourceType: Int?,
    val signature: String,
    val expiresAt: Instant,
) {
    var bytes: ByteArray? = null
    var contentType: String? = null
}

class RecordingState {
    /** Keyed by "uid/groupCode": every user has a folder coded "Default". */
    val folders = linkedMapOf<String, RecordingFolder>()
    val files = linkedMapOf<String, RecordingFile>()
    val objects = linkedMapOf<String, StoredAudio>()
    /** Seconds of recording each user has used (speech-to-text submissions). */
    val usedSeconds = mutableMapOf<Long, Long>()
    /** Seconds of recording a user's plan grants; tier and grant may be changed by the billing area. */
    val tiers = mutableMapOf<Long, String>()
    val grantSeconds = mutableMapOf<Long, Long>()
    /** Set by the billing area for a verified subscription: its end (epoch ms) and package type. */
    val activeUntilMs = mutableMapOf<Long, Long>()
    val packageTypes = mutableMapOf<Long, Int>()
    var defaultGrantSeconds: Long = 300L * 60L
    /** How long a transcript stays "processing" after its submission (0 = done at once). */
    var sttDelayMs: Long = 0L
    /** How long an upload ticket or a download link stays valid. */
    var urlTtlSeconds: Long = 15 * 60

    fun tierOf(uid: Long): String = tiers[uid] ?: "STANDARD"
    fun grantOf(uid: Long): Long = grantSeconds[uid] ?: defaultGrantSeconds
    fun remainingOf(uid: Long): Long = (grantOf(uid) - (usedSeconds[uid] ?: 0L)).coerceAtLeast(0L)

    /** The user's live folders, "Default" first (created on first use). */
    fun foldersOf(uid: Long, nextId: () -> Long): List<RecordingFolder> {
        if (folders["$uid/$DEFAULT_FOLDER"] == null) {
            folders["$uid/$DEFAULT_FOLDER"] = RecordingFolder(nextId(), uid, DEFAULT_FOLDER, DEFAULT_FOLDER)
        }
        return folders.values.filter { it.uid == uid && it.status == 1 }
    }

    /** The folder of a file's userGroupCode; "Default" (or blank) is the user's default folder. */
    fun folderFor(uid: Long, code: String?): RecordingFolder? {
        val c = code?.trim().orEmpty()
        if (c.isEmpty() || c.equals(DEFAULT_FOLDER, ignoreCase = true)) return folders["$uid/$DEFAULT_FOLDER"]
        return folders["$uid/$c"]?.takeIf { it.status == 1 }
    }

    fun filesOf(uid: Long): List<RecordingFile> = files.values.filter { it.uid == uid }

    companion object {
        const val DEFAULT_FOLDER = "Default"
    }
}

fun BackendState.recordings(): RecordingState = area("recordings") { RecordingState() }

private fun Call.recordings(): RecordingState = state.recordings()

private fun serverTime(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** The address the app used (its Host header), as the links must point back at this server. */
private fun Call.baseUrl(): String =
    header("Host")?.let { "http://$it" } ?: request.requestUrl!!.let { "${it.scheme}://${it.host}:${it.port}" }

private fun pathPart(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

private fun Call.signedUrl(obj: StoredAudio): String {
    val (_, uid, id, name) = obj.key.split('/', limit = 4)
    return "${baseUrl()}/s3/recordings/$uid/$id/${pathPart(name)}?X-Amz-Expires=${recordings().urlTtlSeconds}&X-Amz-Signature=${obj.signature}"
}

/** The stored object a (public or signed) storage URL names, or null. */
private fun RecordingState.objectForUrl(url: String?): StoredAudio? {
    val path = url?.substringBefore('?')?.substringAfter("/s3/", "") ?: return null
    if (path.isEmpty()) return objects[url.trim()]
    val parts = path.split('/')
    if (parts.size != 4 || parts[0] != "recordings") return null
    val key = "recordings/${parts[1]}/${parts[2]}/${java.net.URLDecoder.decode(parts[3], "UTF-8")}"
    return objects[key]
}

private fun folderJson(f: RecordingFolder, fileCount: Long): Map<String, Any?> = linkedMapOf(
    "id" to f.id, "uid" to f.uid, "groupCode" to f.groupCode, "groupName" to f.groupName,
    "groupType" to f.groupType, "parentId" to f.parentId, "metadata" to f.metadata, "status" to f.status,
    "createdAt" to f.createdAt, "updatedAt" to f.updatedAt, "fileCount" to fileCount,
)

/** Settles a transcript whose processing time is over. */
private fun RecordingFile.refresh() {
    if (transcribeStatus == "processing" && System.currentTimeMillis() >= readyAtMs) {
        transcribeStatus = if (segments.isEmpty()) "empty" else "done"
    }
}

private fun RecordingState.listJson(f: RecordingFile): Map<String, Any?> {
    f.refresh()
    val done = f.transcribeStatus == "done"
    return linkedMapOf(
        "id" to f.id, "uid" to f.uid, "filename" to f.filename, "localPath" to f.localPath,
        "operationId" to f.operationId, "summaryStatus" to f.summaryStatus, "transcribeStatus" to f.transcribeStatus,
        "aiSummaryStatus" to f.aiSummaryStatus, "createdAt" to f.createdAt, "userGroupCode" to f.userGroupCode,
        "groupName" to (folderFor(f.uid, f.userGroupCode)?.groupName ?: DEFAULT_FOLDER_NAME), "duration" to f.duration,
        "hasTranscript" to (done && f.transcript.isNotBlank()), "hasSummary" to !f.summary.isNullOrBlank(),
        "summaryLanguage" to f.summaryLanguage, "pipelineMode" to f.pipelineMode,
    )
}

private fun detailJson(f: RecordingFile): Map<String, Any?> {
    f.refresh()
    val done = f.transcribeStatus == "done"
    return linkedMapOf(
        "id" to f.id, "uid" to f.uid, "filename" to f.filename, "localPath" to f.localPath,
        "operationId" to f.operationId, "noiseReductionFilePath" to f.noiseReductionFilePath,
        "userGroupCode" to f.userGroupCode, "summaryStatus" to f.summaryStatus, "transcribeStatus" to f.transcribeStatus,
        "aiSummaryStatus" to f.aiSummaryStatus,
        "transcribeSegments" to if (done) f.segments.map { it.toJson() } else null,
        "transcript" to if (done) f.transcript else null,
        "summary" to f.summary, "language" to (f.summaryLanguage ?: f.language), "filenameUpdated" to f.filenameUpdated,
        "createdAt" to f.createdAt, "duration" to f.duration, "pipelineMode" to f.pipelineMode,
    )
}

private fun sttJson(f: RecordingFile): Map<String, Any?> {
    f.refresh()
    return linkedMapOf(
        "text" to if (f.transcribeStatus == "done") f.transcript else "",
        "operationId" to f.operationId, "recordId" to f.id,
        "summaryStatus" to f.summaryStatus, "transcribeStatus" to f.transcribeStatus,
    )
}

private const val DEFAULT_FOLDER_NAME = RecordingState.DEFAULT_FOLDER

internal fun recordingRoutes(routes: Routes) {
    // {fileName, type, recordTime, source_type} -> data: a pre-signed PUT URL (the app derives the
    // public URL it sends to speech-to-text by cutting the query off).
    routes.post("/v1/files/upload") { call ->
        val user = call.user
        val rec = call.recordings()
        val fileName = call.body.need("fileName").substringAfterLast('/')
        val recordTime = call.body.int("recordTime") ?: 0
        val key = "recordings/${user.id}/${call.state.nextId()}/$fileName"
        val obj = StoredAudio(
            key = key, uid = user.id, fileName = fileName, recordTime = recordTime,
            sourceType = call.body.int("source_type"),
            signature = UUID.randomUUID().toString().replace("-", ""),
            expiresAt = Instant.now().plusSeconds(rec.urlTtlSeconds),
        )
        rec.objects[key] = obj
        Json.ok(call.signedUrl(obj))
    }

    // The pre-signed PUT target: raw audio body. Answers 200 like a storage service; 403 for a bad
    // or expired signature.
    routes.put("/s3/recordings/{uid}/{id}/{name}", auth = false) { call ->
        val key = "recordings/${call.pathParam("uid")}/${call.pathParam("id")}/${call.pathParam("name")}"
        val obj = call.recordings().objects[key] ?: return@put Json.status(403)
        if (call.query("X-Amz-Signature") != obj.signature || Instant.now().isAfter(obj.expiresAt)) return@put Json.status(403)
        val bytes = call.request.body.clone().readByteArray()
        if (bytes.isEmpty()) return@put Json.status(400)
        obj.bytes = bytes
        obj.contentType = call.header("Content-Type")
        Json.status(200)
    }

    // Signed download of a stored recording (the URL presign-get hands out).
    routes.get("/s3/recordings/{uid}/{id}/{name}", auth = false) { call ->
        val key = "recordings/${call.pathParam("uid")}/${call.pathParam("id")}/${call.pathParam("name")}"
        val obj = call.recordings().objects[key] ?: return@get Json.status(404)
        if (call.query("X-Amz-Signature") != obj.signature) return@get Json.status(403)
        val bytes = obj.bytes ?: return@get Json.status(404)
        okhttp3.mockwebserver.MockResponse().setResponseCode(200)
            .setHeader("Content-Type", obj.contentType ?: "application/octet-stream")
            .setBody(okio.Buffer().write(bytes))
    }

    // SttV2StartReq {fileUrl, recordTime, emptyRecordingDetection, userGroupCode, language,
    // firmwareVersion, sourceType} -> SttV2Data. Creates the cloud file of the upload.
    routes.post("/api/v2speech/v2/speech-to-text") { call ->
        val user = call.user
        val rec = call.recordings()
        val obj = rec.objectForUrl(call.body.need("fileUrl"))
            ?.takeIf { it.uid == user.id } ?: return@post Json.fail(404, "file not found")
        val bytes = obj.bytes ?: return@post Json.fail(404, "file not uploaded")
        rec.files.values.firstOrNull { it.localPath == obj.key }?.let { return@post Json.ok(sttJson(it)) }
        val recordTime = (call.body.int("recordTime") ?: obj.recordTime).coerceAtLeast(0)
        // A recording longer than the time left on the user's plan is refused (business code 10009).
        if (recordTime > rec.remainingOf(user.id)) return@post Json.fail(10009, "Recording time is used up")
        rec.foldersOf(user.id, call.state::nextId)
        val code = call.body.str("userGroupCode")?.trim().orEmpty()
        val folder = rec.folderFor(user.id, code) ?: rec.folderFor(user.id, null)!!
        val audio = AudioAnalysis.analyse(bytes, recordTime)
        val file = RecordingFile(
            id = call.state.nextId(), uid = user.id, operationId = "op_${UUID.randomUUID()}",
            filename = obj.fileName, localPath = obj.key,
            userGroupCode = folder.groupCode, duration = audio.durationSec.toInt().coerceAtLeast(recordTime),
            sourceType = call.body.int("sourceType") ?: obj.sourceType, language = call.body.str("language"),
        )
        val detectEmpty = call.body.str("emptyRecordingDetection") != "0"
        file.segments = if (audio.segments.isEmpty() && !detectEmpty) {
            listOf(SpeechSegment(0.0, audio.durationSec, "Speaker 1", describe(0.0, audio.durationSec)))
        } else {
            audio.segments
        }
        file.transcript = file.segments.joinToString("\n") { "${it.speakerId}: ${it.text}" }
        file.readyAtMs = System.currentTimeMillis() + rec.sttDelayMs
        file.refresh()
        rec.files[file.operationId] = file
        rec.usedSeconds[user.id] = (rec.usedSeconds[user.id] ?: 0L) + recordTime
        Json.ok(sttJson(file))
    }

    // SttV2StatusReq {operationId} -> SttV2Data
    routes.post("/api/v2speech/v2/speech-to-text/status") { call ->
        val file = call.recordings().files[call.body.need("operationId")]?.takeIf { it.uid == call.user.id }
            ?: return@post Json.fail(404, "operation not found")
        Json.ok(sttJson(file))
    }

    // ?uid&groupCode -> List<AudioUploadRecordListDTO>, newest first.
    routes.get("/api/user/files") { call ->
        val user = call.user
        val rec = call.recordings()
        rec.foldersOf(user.id, call.state::nextId)
        val code = call.query("groupCode")?.trim().orEmpty()
        val list = rec.filesOf(user.id)
            .filter { code.isEmpty() || rec.folderFor(user.id, it.userGroupCode)?.groupCode == rec.folderFor(user.id, code)?.groupCode }
            .sortedByDescending { it.id }
            .map { rec.listJson(it) }
        Json.ok(list)
    }

    // ?uid&operationId&filePath -> PresignGetResp {url}; filePath picks another stored object of
    // the same recording (e.g. its noise-reduced copy), else the recording's own audio.
    routes.get("/api/user/files/presign-get") { call ->
        val user = call.user
        val rec = call.recordings()
        val file = rec.files[call.query("operationId").orEmpty()]?.takeIf { it.uid == user.id }
            ?: return@get Json.fail(404, "file not found")
        val key = call.query("filePath")?.trim()?.takeIf { it.isNotEmpty() && rec.objects[it]?.uid == user.id } ?: file.localPath
        val obj = rec.objects[key] ?: return@get Json.fail(404, "file not found")
        Json.ok(linkedMapOf("url" to call.signedUrl(obj)))
    }

    // ?operationId -> UserFileDetailResp
    routes.get("/api/user/file/detail") { call ->
        val file = call.recordings().files[call.query("operationId").orEmpty()]?.takeIf { it.uid == call.user.id }
            ?: return@get Json.fail(404, "file not found")
        Json.ok(detailJson(file))
    }

    // UserFileUpdateReq {operationId, filename?, userGroupCode?}: rename and/or move to a folder.
    routes.post("/api/user/files/update") { call ->
        val user = call.user
        val rec = call.recordings()
        val file = rec.files[call.body.need("operationId")]?.takeIf { it.uid == user.id }
            ?: return@post Json.fail(404, "file not found")
        rec.foldersOf(user.id, call.state::nextId)
        call.body.str("userGroupCode")?.let { code ->
            val folder = rec.folderFor(user.id, code) ?: return@post Json.fail(404, "folder not found")
            file.userGroupCode = folder.groupCode
        }
        call.body.str("filename")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            file.filename = it
            file.filenameUpdated = 1
        }
        Json.ok(null)
    }

    // UpdateFilenameRequest {operationId, filename}
    routes.post("/api/user/update/filename") { call ->
        val file = call.recordings().files[call.body.need("operationId")]?.takeIf { it.uid == call.user.id }
            ?: return@post Json.fail(404, "file not found")
        file.filename = call.body.need("filename").trim()
        file.filenameUpdated = 1
        Json.ok(null)
    }

    // RemoveRecordsRequest {operationIds}: deletes the user's files and their stored audio.
    routes.delete("/api/user/remove/records") { call ->
        val user = call.user
        val rec = call.recordings()
        val ids = call.body.opt("operationIds")?.asJsonArray?.map { it.asString } ?: throw BadRequest("missing operationIds")
        for (id in ids) {
            val file = rec.files[id]?.takeIf { it.uid == user.id } ?: continue
            rec.files.remove(id)
            rec.objects.remove(file.localPath)
        }
        Json.ok(null)
    }

    // UserFolderListReq {pageNum, pageSize, groupType, parentId} -> PageResponseUserFolderResp
    routes.post("/api/user/folders/list") { call ->
        val user = call.user
        val rec = call.recordings()
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 10).coerceAtLeast(1)
        val parentId = call.body.long("parentId") ?: 0L
        val type = call.body.str("groupType")
        val all = rec.foldersOf(user.id, call.state::nextId)
            .filter { it.parentId == parentId && (type == null || it.groupType == null || it.groupType == type) }
        val files = rec.filesOf(user.id)
        val content = all.drop((page - 1) * size).take(size).map { f ->
            folderJson(f, files.count { rec.folderFor(user.id, it.userGroupCode) === f }.toLong())
        }
        val totalPages = ((all.size + size - 1) / size).toLong()
        Json.ok(linkedMapOf(
            "content" to content, "totalElements" to all.size.toLong(), "totalPages" to totalPages,
            "pageNumber" to page.toLong(), "pageSize" to size.toLong(), "first" to (page == 1),
            "last" to (page.toLong() >= totalPages), "empty" to content.isEmpty(),
        ))
    }

    // UserFolderCreateReq {groupName, parentId, metadata} -> UserFolderResp. A live folder of the
    // same name is answered as is, so a retried create does not make a second one.
    routes.post("/api/user/folders/create") { call ->
        val user = call.user
        val rec = call.recordings()
        val name = call.body.need("groupName").trim()
        val existing = rec.foldersOf(user.id, call.state::nextId).firstOrNull { it.groupName.equals(name, ignoreCase = true) }
        if (existing != null) {
            return@post Json.ok(folderJson(existing, rec.filesOf(user.id).count { rec.folderFor(user.id, it.userGroupCode) === existing }.toLong()))
        }
        val id = call.state.nextId()
        val folder = RecordingFolder(
            id = id, uid = user.id, groupCode = "g_$id", groupName = name,
            parentId = call.body.long("parentId") ?: 0L, metadata = call.body.str("metadata"),
        )
        rec.folders["${user.id}/${folder.groupCode}"] = folder
        Json.ok(folderJson(folder, 0L))
    }

    // UserFolderUpdateReq {groupCode, groupName}
    routes.post("/api/user/folders/update") { call ->
        val user = call.user
        val rec = call.recordings()
        rec.foldersOf(user.id, call.state::nextId)
        val folder = rec.folderFor(user.id, call.body.need("groupCode")) ?: return@post Json.fail(404, "folder not found")
        if (folder.groupCode == RecordingState.DEFAULT_FOLDER) return@post Json.fail(403, "The default folder cannot be renamed")
        val name = call.body.need("groupName").trim()
        if (rec.foldersOf(user.id, call.state::nextId).any { it !== folder && it.groupName.equals(name, ignoreCase = true) }) {
            return@post Json.fail(409, "Folder name already exists")
        }
        folder.groupName = name
        folder.updatedAt = serverTime()
        Json.ok(null)
    }

    // UserFolderRemoveReq {groupCode}: the folder's files go back to the default folder.
    routes.post("/api/user/folders/remove") { call ->
        val user = call.user
        val rec = call.recordings()
        rec.foldersOf(user.id, call.state::nextId)
        val folder = rec.folderFor(user.id, call.body.need("groupCode")) ?: return@post Json.ok(null)
        if (folder.groupCode == RecordingState.DEFAULT_FOLDER) return@post Json.fail(403, "The default folder cannot be removed")
        folder.status = 0
        folder.updatedAt = serverTime()
        rec.filesOf(user.id).filter { it.userGroupCode == folder.groupCode }.forEach { it.userGroupCode = RecordingState.DEFAULT_FOLDER }
        Json.ok(null)
    }

    // -> UserRecordTimeData (seconds): the plan's grant, what speech-to-text has used, what is left.
    routes.get("/api/translate/record/time/v2/getUserRecordTime") { call ->
        val user = call.user
        val rec = call.recordings()
        val grant = rec.grantOf(user.id)
        val used = rec.usedSeconds[user.id] ?: 0L
        Json.ok(linkedMapOf(
            "usedRecordTime" to used, "tier" to rec.tierOf(user.id), "activeFrom" to null,
            "activeUntil" to rec.activeUntilMs[user.id]?.toString(),
            "availableRecordTime" to grant, "remainingTime" to rec.remainingOf(user.id), "autoRenewStatus" to 0L,
            "adminGiftFrequency" to 0L, "packageType" to rec.packageTypes[user.id],
        ))
    }
}

/** A text for a stretch of speech the stand-in cannot recognise word by word. */
private fun describe(start: Double, end: Double): String = "Speech from ${clock(start)} to ${clock(end)}"

private fun clock(sec: Double): String {
    val s = sec.toLong()
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * Finds the stretches of speech in a recording: its length and a loudness per window of
 * [WINDOW_SEC] come from the audio itself (16-bit PCM WAV: RMS of the samples; MP4/M4A: the size
 * of the coded AAC frames, which grows with the sound they carry); windows well above the quiet
 * level are speech, short gaps are bridged and long stretches are cut.
 */
internal object AudioAnalysis {
    private const val WINDOW_SEC = 0.1
    private const val MAX_SEGMENT_SEC = 15.0
    private const val MIN_SEGMENT_SEC = 0.3
    private const val MAX_GAP_SEC = 0.6

    class Result(val durationSec: Double, val segments: List<SpeechSegment>)

    fun analyse(bytes: ByteArray, recordTimeSec: Int): Result {
        val levels = wavLevels(bytes) ?: mp4Levels(bytes)
        if (levels == null || levels.isEmpty()) {
            // A container the stand-in cannot read: one stretch over the length the app reported.
            val d = recordTimeSec.toDouble()
            return Result(d, if (d > 0) cut(0.0, d) else emptyList())
        }
        val duration = levels.size * WINDOW_SEC
        val sorted = levels.sorted()
        val floor = sorted[(sorted.size * 0.1).toInt().coerceAtMost(sorted.size - 1)]
        val peak = sorted[(sorted.size * 0.95).toInt().coerceAtMost(sorted.size - 1)]
        if (peak <= 0.0) return Result(duration, emptyList())
        // Nearly even levels: either all speech or all quiet; the absolute level decides.
        val threshold = if (peak - floor < peak * 0.2) {
            if (peak >= QUIET_LEVEL) floor * 0.5 else Double.MAX_VALUE
        } else {
            floor + (peak - floor) * 0.3
        }
        val runs = mutableListOf<Pair<Double, Double>>()
        var start = -1
        for (i in levels.indices) {
            val voiced = levels[i] >= threshold && levels[i] >= QUIET_LEVEL
            if (voiced && start < 0) start = i
            if (!voiced && start >= 0) {
                runs += start * WINDOW_SEC to i * WINDOW_SEC
                start = -1
            }
        }
        if (start >= 0) runs += start * WINDOW_SEC to duration
        val merged = mutableListOf<Pair<Double, Double>>()
        for (r in runs) {
            val last = merged.lastOrNull()
            if (last != null && r.first - last.second <= MAX_GAP_SEC) merged[merged.lastIndex] = last.first to r.second
            else merged += r
        }
        val segments = merged.filter { it.second - it.first >= MIN_SEGMENT_SEC }.flatMap { cut(it.first, it.second) }
        return Result(duration, segments)
    }

    /** Levels below this count as quiet whatever the recording (RMS 0..1, or AAC frame bytes / 1000). */
    private const val QUIET_LEVEL = 0.01

    private fun cut(start: Double, end: Double): List<SpeechSegment> {
        val out = mutableListOf<SpeechSegment>()
        var s = start
        while (s < end - 1e-6) {
            val e = minOf(end, s + MAX_SEGMENT_SEC)
            val a = Math.round(s * 100) / 100.0
            val b = Math.round(e * 100) / 100.0
            out += SpeechSegment(a, b, "Speaker 1", describe(a, b))
            s = e
        }
        return out
    }

    /** RMS (0..1) per window of a 16-bit PCM WAV, or null when the bytes are not one. */
    private fun wavLevels(b: ByteArray): List<Double>? {
        if (b.size < 44 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" || String(b, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var channels = 1
        var rate = 16000
        var bits = 16
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII)
            val size = buf.getInt(pos + 4)
            val body = pos + 8
            if (id == "fmt ") {
                channels = buf.getShort(body + 2).toInt().coerceAtLeast(1)
                rate = buf.getInt(body + 4).coerceAtLeast(1)
                bits = buf.getShort(body + 14).toInt()
            } else if (id == "data") {
                if (bits != 16) return null
                val end = minOf(b.size, body + size.coerceAtLeast(0))
                val frameBytes = 2 * channels
                val perWindow = (rate * WINDOW_SEC).toInt() * frameBytes
                val levels = mutableListOf<Double>()
                var w = body
                while (w + frameBytes <= end) {
                    val wEnd = minOf(end, w + perWindow)
                    var sum = 0.0
                    var n = 0
                    var p = w
                    while (p + 1 < wEnd) {
                        val v = buf.getShort(p) / 32768.0
                        sum += v * v
                        n++
                        p += 2
                    }
                    levels += if (n > 0) sqrt(sum / n) else 0.0
                    w = wEnd
                }
                return levels
            }
            pos = body + size + (size and 1)
        }
        return null
    }

    /**
     * Per-window level of the first audio track of an MP4: coded frame bytes per second / 100 000
     * (stsz sizes over stts durations, mdhd time scale), or null when the bytes are not an MP4.
     */
    private fun mp4Levels(b: ByteArray): List<Double>? {
        if (b.size < 16 || String(b, 4, 4, Charsets.US_ASCII) != "ftyp") return null
        val stbl = Mp4(b)
        val timescale = stbl.timescale ?: return null
        val sizes = stbl.sampleSizes ?: return null
        val deltas = stbl.sampleDeltas
        val levels = mutableListOf<Double>()
        var t = 0L
        var windowEnd = (WINDOW_SEC * timescale).toLong()
        var acc = 0L
        for (i in sizes.indices) {
            val d = deltas?.getOrNull(i) ?: 1024L
            while (t >= windowEnd) {
                levels += acc / (WINDOW_SEC * 100_000.0)
                acc = 0L
                windowEnd += (WINDOW_SEC * timescale).toLong()
            }
            acc += sizes[i]
            t += d
        }
        if (acc > 0) levels += acc / (WINDOW_SEC * 100_000.0)
        return levels
    }

    /** The few MP4 boxes the analysis reads (the first track's mdhd, stsz and stts). */
    private class Mp4(private val b: ByteArray) {
        var timescale: Long? = null
        var sampleSizes: List<Long>? = null
        var sampleDeltas: List<Long>? = null

        init {
            walk(0, b.size)
        }

        private fun u32(p: Int) = ByteBuffer.wrap(b, p, 4).int.toLong() and 0xffffffffL

        private fun walk(from: Int, to: Int) {
            var p = from
            while (p + 8 <= to) {
                var size = u32(p)
                val type = String(b, p + 4, 4, Charsets.US_ASCII)
                var header = 8
                if (size == 1L && p + 16 <= to) {
                    size = ByteBuffer.wrap(b, p + 8, 8).long
                    header = 16
                } else if (size == 0L) {
                    size = (to - p).toLong()
                }
                if (size < header || p + size > to) return
                val body = p + header
                val end = (p + size).toInt()
                when (type) {
                    "moov", "trak", "mdia", "minf", "stbl" -> if (sampleSizes == null) walk(body, end)
                    "mdhd" -> if (timescale == null) {
                        timescale = if (b[body].toInt() == 1) u32(body + 20) else u32(body + 12)
                    }
                    "stsz" -> if (sampleSizes == null) {
                        val fixed = u32(body + 4)
                        val count = u32(body + 8).toInt()
                        sampleSizes = if (fixed != 0L) List(count) { fixed } else List(count) { u32(body + 12 + 4 * it) }
                    }
                    "stts" -> if (sampleDeltas == null) {
                        val n = u32(body + 4).toInt()
                        val out = mutableListOf<Long>()
                        for (k in 0 until n) {
                            val count = u32(body + 8 + 8 * k)
                            val delta = u32(body + 12 + 8 * k)
                            repeat(count.toInt()) { out += delta }
                        }
                        sampleDeltas = out
                    }
                }
                p = end
            }
        }
    }
}
