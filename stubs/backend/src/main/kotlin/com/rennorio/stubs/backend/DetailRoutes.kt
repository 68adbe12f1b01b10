/*
 * Stands in for the app backend's recording-detail endpoints, built on the cloud recordings that
 * RecordingRoutes keeps (`state.recordings().files`): the record (/api/user/record), the AI summary
 * (SSE stream, async status, title, window state; the summary and its mind map are plain
 * stand-ins made from the stored transcript: an overview line, evenly spread passages as key points,
 * the speakers), edits of transcript/segments/summary (/api/user/audio-record-update/edit), the
 * topic directory (chapters cut from the segments), the AI transcript correction run
 * (/api/v2/recording/correction/...: candidates found by simple rules in the transcript — a word
 * written twice, a space before punctuation, a lone lowercase "i", a sentence starting lowercase —
 * whose accepted patches are written back into the transcript and segments), the content search
 * over recordings and translation histories (/api/v2/user/history/search), and the translation
 * histories' detail/update/remove/presign-get/summary (TranslationHistoryState below; the area that
 * records translations adds its histories there with [TranslationHistoryState.add]).
 */
package com.rennorio.stubs.backend

import com.google.gson.JsonParser
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

// ── State ──

/** A correction run of one recording (the app's RecordingCorrectionDetailResp and friends). */
class CorrectionRun(
    val runId: String,
    val uid: Long,
    val operationId: String,
    val recordId: Long,
    val correctionMode: String,
    val startedAtMs: Long,
    /** The transcript the run analysed; candidate ranges are code points of this text. */
    val sourceTranscript: String,
    /** The segments (one transcript line each) when the run started. */
    val sourceSegments: List<SpeechSegment>,
) {
    var status: String = "RUNNING"
    var taskVersion: Int = 1
    var resultRevision: Int = 0
    var attempt: Int = 1
    var inWindow: Boolean = false
    var candidates: List<Map<String, Any?>> = emptyList()
    /** candidateId -> replacement text of each patch (patchId -> text) as accepted. */
    val accepted = linkedMapOf<String, Map<String, String>>()
    val rejected = mutableSetOf<String>()
    /** What the run last wrote into the recording; anything else there means the source changed. */
    var publishedTranscript: String = sourceTranscript
    /** idempotencyKey -> the answer given for it. */
    val answered = mutableMapOf<String, Any?>()
}

class TopicDirectory(val operationId: String, val chapters: List<Map<String, Any?>>)

/** A translation history (the app's TranslationHistoryDetailDto). */
class TranslationHistory(
    val id: Long,
    val uid: Long,
    val operationId: String,
    var fileName: String,
    var folderId: Long? = null,
    val sourceLang: String? = null,
    val targetLang: String? = null,
    var originalText: String = "",
    var translatedText: String = "",
    val duration: Int = 0,
    val fileSize: Long? = null,
    /** Storage key of the audio in RecordingState.objects, if the translation was recorded. */
    val audioKey: String? = null,
    val createdAt: String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
) {
    var updatedAt: String = createdAt
    var filenameUpdated: Int = 0
    var translationStatus: String = "done"
    var summaryStatus: String? = null
    var summaryContent: String? = null
    var summaryMindMap: Map<String, Any?>? = null
    var summaryMindMapStatus: String? = null
    var pipelineMode: String? = null

    fun toDetailJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "operationId" to operationId, "folderId" to folderId, "duration" to duration,
        "fileSize" to fileSize, "translationStatus" to translationStatus, "summaryStatus" to summaryStatus,
        "fileName" to fileName, "filenameUpdated" to filenameUpdated, "sourceLang" to sourceLang,
        "targetLang" to targetLang, "originalText" to originalText, "translatedText" to translatedText,
        "summaryContent" to summaryContent, "createdAt" to createdAt, "updatedAt" to updatedAt,
        "summaryMindMapStatus" to summaryMindMapStatus, "summaryMindMap" to summaryMindMap,
        "pipelineMode" to pipelineMode,
    )

    /** The shape of TranslationHistoryItemDto (the list rows). */
    fun toItemJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "operationId" to operationId, "folderId" to folderId, "duration" to duration,
        "fileSize" to fileSize, "translationStatus" to translationStatus, "summaryStatus" to summaryStatus,
        "fileName" to fileName, "filenameUpdated" to filenameUpdated, "sourceLang" to sourceLang,
        "targetLang" to targetLang, "createdAt" to createdAt, "updatedAt" to updatedAt, "pipelineMode" to pipelineMode,
    )
}

class TranslationHistoryState {
    val histories = linkedMapOf<Long, TranslationHistory>()

    fun of(uid: Long): List<TranslationHistory> = histories.values.filter { it.uid == uid }

    /** Adds a finished translation of [uid] (for the area that records translations, and tests). */
    fun add(history: TranslationHistory): TranslationHistory {
        histories[history.id] = history
        return history
    }
}

class DetailState {
    /** operationId -> whether the summary window is open in the app. */
    val summaryInWindow = mutableMapOf<String, Boolean>()
    /** operationId -> mind map of the recording's summary and its status. */
    val mindMaps = mutableMapOf<String, Map<String, Any?>>()
    val mindMapStatus = mutableMapOf<String, String>()
    val topicDirectories = mutableMapOf<String, TopicDirectory>()
    val corrections = linkedMapOf<String, CorrectionRun>()
    /** Every edit posted to /api/user/audio-record-update/edit, oldest first. */
    val edits = mutableListOf<Map<String, Any?>>()
}

fun BackendState.detail(): DetailState = area("detail") { DetailState() }

fun BackendState.translationHistories(): TranslationHistoryState = area("translationHistories") { TranslationHistoryState() }

// ── Helpers ──

/** Settles a transcript whose processing time is over (as RecordingRoutes does) and says if it is done. */
private fun RecordingFile.transcriptDone(): Boolean {
    if (transcribeStatus == "processing" && System.currentTimeMillis() >= readyAtMs) {
        transcribeStatus = if (segments.isEmpty()) "empty" else "done"
    }
    return transcribeStatus == "done"
}

private fun Call.fileByOperation(operationId: String?): RecordingFile? =
    state.recordings().files[operationId?.trim().orEmpty()]?.takeIf { it.uid == user.id }

private fun Call.fileById(id: Long?): RecordingFile? =
    state.recordings().files.values.firstOrNull { it.id == id && it.uid == user.id }

private fun Call.history(id: Long?): TranslationHistory? =
    state.translationHistories().histories[id ?: -1L]?.takeIf { it.uid == user.id }

private fun Call.detailBaseUrl(): String =
    header("Host")?.let { "http://$it" } ?: request.requestUrl!!.let { "${it.scheme}://${it.host}:${it.port}" }

private fun isZh(language: String?): Boolean = language?.trim()?.lowercase()?.startsWith("zh") == true

private fun clockText(sec: Double): String {
    val s = sec.toLong().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

private fun shorten(text: String, max: Int = 80): String {
    val t = text.replace(Regex("\\s+"), " ").trim()
    return if (t.length <= max) t else t.take(max - 1).trimEnd() + "…"
}

/** The stand-in summary of a transcript: markdown, key points and mind map. */
internal object SummaryStandIn {
    class Result(val markdown: String, val mindMap: Map<String, Any?>, val title: String)

    fun of(title: String, lines: List<Pair<String, String>>, durationSec: Double, language: String?): Result {
        val zh = isZh(language)
        val passages = lines.filter { it.second.isNotBlank() }
        val speakers = passages.groupingBy { it.first.ifBlank { if (zh) "说话人" else "Speaker" } }.eachCount()
        val pick = if (passages.size <= 5) passages else List(5) { passages[it * (passages.size - 1) / 4] }
        val points = pick.map { shorten(it.second) }.distinct()
        val cleanTitle = title.ifBlank { if (zh) "录音" else "Recording" }
        val md = buildString {
            append(if (zh) "## 概述\n" else "## Overview\n")
            if (zh) {
                append("「$cleanTitle」时长 ${clockText(durationSec)}，${speakers.size} 位说话人，共 ${passages.size} 段。\n\n")
                append("## 要点\n")
            } else {
                append("\"$cleanTitle\" — ${clockText(durationSec)}, ${speakers.size} speaker(s), ${passages.size} passage(s).\n\n")
                append("## Key points\n")
            }
            points.forEach { append("- ").append(it).append('\n') }
            if (speakers.isNotEmpty()) {
                append(if (zh) "\n## 说话人\n" else "\n## Speakers\n")
                speakers.forEach { (name, n) -> append("- ").append(name).append(if (zh) "：$n 段\n" else ": $n passage(s)\n") }
            }
        }.trimEnd()
        var nid = 0
        fun node(label: String, type: String, children: List<Map<String, Any?>> = emptyList()) =
            linkedMapOf<String, Any?>("id" to "n${nid++}", "label" to label, "type" to type, "children" to children)
        val root = node(
            cleanTitle, "root",
            listOf(
                node(if (zh) "要点" else "Key points", "branch", points.map { node(it, "item") }),
                node(
                    if (zh) "说话人" else "Speakers", "branch",
                    speakers.map { (name, n) -> node(if (zh) "$name（$n 段）" else "$name ($n)", "item") },
                ),
            ),
        )
        val mindMap = linkedMapOf<String, Any?>("version" to 1, "title" to cleanTitle, "root" to root)
        return Result(md, mindMap, cleanTitle)
    }

    fun ofFile(f: RecordingFile, language: String?): Result =
        of(f.filename.substringBeforeLast('.'), f.segments.map { it.speakerId to it.text }, f.duration.toDouble(), language)

    fun ofHistory(h: TranslationHistory, language: String?): Result {
        val text = h.translatedText.ifBlank { h.originalText }
        val lines = text.split('\n').filter { it.isNotBlank() }.map { line ->
            val colon = line.indexOf(':')
            if (colon in 1..30) line.substring(0, colon).trim() to line.substring(colon + 1).trim() else "" to line.trim()
        }
        return of(h.fileName.substringBeforeLast('.'), lines, h.duration.toDouble(), language)
    }
}

/** SSE answer of a summary stream: meta, the text in pieces, the mind map, stream_end, [DONE]. */
private fun summarySse(operationId: String, templateId: Int?, pipelineMode: String?, result: SummaryStandIn.Result, includeMindMap: Boolean) =
    Json.sse(buildList {
        add(null to Json.gson.toJson(linkedMapOf(
            "type" to "meta", "operationId" to operationId, "templateId" to templateId,
            "pipelineMode" to (pipelineMode ?: "direct"), "mindMapStatus" to if (includeMindMap) "pending" else null,
        )))
        result.markdown.chunked(24).forEach { add(null to Json.gson.toJson(mapOf("type" to "text", "text" to it))) }
        if (includeMindMap) {
            add(null to Json.gson.toJson(mapOf("type" to "mind_map", "status" to "done", "mindMap" to result.mindMap)))
        }
        add(null to Json.gson.toJson(mapOf("type" to "stream_end")))
        add(null to "[DONE]")
    })

private fun sseError(code: Int, message: String) = Json.sse(listOf(
    null to Json.gson.toJson(mapOf("type" to "error", "code" to code, "message" to message)),
    null to "[DONE]",
))

private fun Call.summaryStatusJson(f: RecordingFile): Map<String, Any?> {
    val d = state.detail()
    val status = f.aiSummaryStatus ?: if (!f.summary.isNullOrBlank()) "done" else "none"
    return linkedMapOf(
        "operationId" to f.operationId, "summaryStatus" to status, "aiSummaryStatus" to status,
        "summary" to f.summary, "language" to f.summaryLanguage,
        "summaryMindMapStatus" to d.mindMapStatus[f.operationId], "summaryMindMap" to d.mindMaps[f.operationId],
        "pipelineMode" to f.pipelineMode,
    )
}

/** Makes and stores the summary of a recording; null when it has no transcript to summarise. */
private fun Call.summarizeFile(f: RecordingFile, language: String?, pipelineMode: String?, includeMindMap: Boolean): SummaryStandIn.Result? {
    if (!f.transcriptDone() || f.transcript.isBlank()) return null
    val result = SummaryStandIn.ofFile(f, language)
    f.summary = result.markdown
    f.aiSummaryStatus = "done"
    f.summaryLanguage = language?.takeIf { it.isNotBlank() } ?: f.summaryLanguage
    f.pipelineMode = pipelineMode ?: f.pipelineMode ?: "direct"
    val d = state.detail()
    if (includeMindMap) {
        d.mindMaps[f.operationId] = result.mindMap
        d.mindMapStatus[f.operationId] = "done"
    }
    return result
}

// ── Correction ──

private const val CP = "unicode_code_point"

/** Code-point index of a UTF-16 index in [text]. */
private fun cpIndex(text: String, utf16: Int): Int = text.codePointCount(0, utf16)

/** The candidates the stand-in finds in [t]: simple, rule-based suggestions. */
private fun findCandidates(t: String): List<Map<String, Any?>> {
    data class Hit(val start: Int, val end: Int, val original: String, val replacement: String, val reason: String)
    val hits = mutableListOf<Hit>()
    Regex("\\b(\\p{L}+)(\\s+)\\1\\b", RegexOption.IGNORE_CASE).findAll(t).forEach { m ->
        hits += Hit(m.range.first, m.range.last + 1, m.value, m.groupValues[1], "The word \"${m.groupValues[1]}\" is written twice.")
    }
    Regex("[ \\t]+([,.;:!?])").findAll(t).forEach { m ->
        hits += Hit(m.range.first, m.range.last + 1, m.value, m.groupValues[1], "No space belongs before \"${m.groupValues[1]}\".")
    }
    Regex("(?<![\\p{L}'])i(?![\\p{L}'])").findAll(t).forEach { m ->
        hits += Hit(m.range.first, m.range.last + 1, "i", "I", "The pronoun \"I\" is written in capitals.")
    }
    Regex("([.!?]\\s+|^|\\n|: )(\\p{Ll})").findAll(t).forEach { m ->
        val g = m.groups[2]!!
        hits += Hit(g.range.first, g.range.last + 1, g.value, g.value.uppercase(), "A sentence starts with a capital letter.")
    }
    // Overlapping hits: the first one (in text order) wins.
    val kept = mutableListOf<Hit>()
    for (h in hits.sortedBy { it.start }) {
        if (kept.none { it.start < h.end && h.start < it.end }) kept += h
    }
    return kept.take(50).mapIndexed { i, h ->
        val cid = "cand_${i + 1}"
        val s = cpIndex(t, h.start)
        val e = cpIndex(t, h.end)
        linkedMapOf(
            "candidateId" to cid, "findingId" to "finding_${i + 1}", "candidateVersion" to 1, "reason" to h.reason,
            "patches" to listOf(linkedMapOf(
                "patchId" to "${cid}_p1", "operation" to "REPLACE", "replacementText" to h.replacement,
                "anchor" to linkedMapOf("originalText" to h.original, "range" to linkedMapOf("start" to s, "end" to e, "unit" to CP)),
            )),
            "evidence" to listOf(linkedMapOf(
                "observationId" to "obs_$cid", "relation" to "supports", "claimType" to "rule",
                "excerpt" to shorten(h.original, 40), "explanation" to h.reason,
            )),
            "uncertainty" to "low", "candidates" to listOf(h.replacement), "defaultCandidate" to h.replacement,
            "userVerificationRequired" to false,
        )
    }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.patches(): List<Map<String, Any?>> = this["patches"] as List<Map<String, Any?>>

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.range(): Pair<Int, Int> {
    val r = (this["anchor"] as Map<String, Any?>)["range"] as Map<String, Any?>
    return (r["start"] as Int) to (r["end"] as Int)
}

/** The source transcript with every accepted patch applied (ranges are code points of the source). */
private fun CorrectionRun.published(): String {
    val edits = candidates.filter { it["candidateId"] in accepted }.flatMap { c ->
        val chosen = accepted[c["candidateId"] as String].orEmpty()
        c.patches().map { p -> Triple(p.range(), p["patchId"] as String, chosen[p["patchId"]] ?: (p["replacementText"] as String? ?: "")) }
    }.sortedByDescending { it.first.first }
    val sb = StringBuilder(sourceTranscript)
    for ((range, _, text) in edits) {
        val from = sourceTranscript.offsetByCodePoints(0, range.first)
        val to = sourceTranscript.offsetByCodePoints(0, range.second)
        sb.replace(from, to, text)
    }
    return sb.toString()
}

/** Writes the run's published transcript into the recording (and its segments, line by line). */
private fun CorrectionRun.publish(f: RecordingFile) {
    val text = published()
    publishedTranscript = text
    f.transcript = text
    val lines = text.split('\n')
    if (lines.size == sourceSegments.size) {
        f.segments = sourceSegments.mapIndexed { i, s ->
            val prefix = "${s.speakerId}: "
            val body = if (lines[i].startsWith(prefix)) lines[i].removePrefix(prefix) else lines[i]
            SpeechSegment(s.start, s.end, s.speakerId, body)
        }
    }
}

private fun CorrectionRun.pending(): List<Map<String, Any?>> =
    candidates.filter { it["candidateId"] !in accepted && it["candidateId"] !in rejected }

/** Runs are "analysing" for a moment after they start, then their candidates are ready. */
private fun CorrectionRun.settle() {
    if (status == "RUNNING" && System.currentTimeMillis() - startedAtMs >= CORRECTION_ANALYSIS_MS) {
        candidates = findCandidates(sourceTranscript)
        status = "COMPLETED"
    }
}

private const val CORRECTION_ANALYSIS_MS = 1500L

private fun CorrectionRun.detailJson(): Map<String, Any?> {
    settle()
    val pend = pending().size
    return linkedMapOf(
        "runId" to runId, "recordId" to recordId.toString(), "correctionMode" to correctionMode, "status" to status,
        "taskVersion" to taskVersion, "resultRevision" to resultRevision, "inputRevision" to "in_$attempt",
        "analysisRevision" to "an_$attempt", "attempt" to attempt, "stage" to if (status == "RUNNING") "analyzing" else "done",
        "progress" to if (status == "RUNNING") 50.0 else 100.0, "pendingCount" to pend,
        "findingCount" to candidates.size, "resolvedCount" to candidates.size - pend, "candidateCount" to candidates.size,
        "warnings" to emptyList<String>(), "stopReasons" to emptyList<String>(), "coverage" to null,
        "errorCode" to null, "errorMessage" to null, "engine" to "stand-in",
    )
}

private fun CorrectionRun.decideAnswer(applied: List<String>): Map<String, Any?> = linkedMapOf(
    "decisionId" to "dec_${UUID.randomUUID()}", "resultRevision" to resultRevision,
    "remainingPendingCount" to pending().size, "publishStatus" to "PUBLISHED",
    "visibleRevision" to "v$resultRevision", "appliedCount" to applied.size, "appliedCandidateIds" to applied,
)

private fun Call.correctionRun(): CorrectionRun? =
    state.detail().corrections[body.str("runId").orEmpty()]?.takeIf { it.uid == user.id }

/**
 * The run's recording, or an error answer: 10020 when it is gone, 10027 when its transcript was
 * changed by something other than the run.
 */
private fun Call.runFile(run: CorrectionRun): Pair<RecordingFile?, okhttp3.mockwebserver.MockResponse?> {
    val f = state.recordings().files[run.operationId] ?: return null to Json.fail(10020, "Recording unavailable")
    if (f.transcript != run.publishedTranscript) {
        run.status = "STALE"
        return null to Json.fail(10027, "Source transcript changed")
    }
    return f to null
}

// ── Search ──

private fun Call.searchMatches(field: String, text: String?, keyword: String, caseSensitive: Boolean, radius: Int): Map<String, Any?>? {
    val t = text ?: return null
    val first = t.indexOf(keyword, ignoreCase = !caseSensitive).takeIf { it >= 0 } ?: return null
    val from = (first - radius).coerceAtLeast(0)
    val to = (first + keyword.length + radius).coerceAtMost(t.length)
    val snippet = t.substring(from, to)
    val highlights = mutableListOf<Map<String, Int>>()
    var i = snippet.indexOf(keyword, ignoreCase = !caseSensitive)
    while (i >= 0) {
        highlights += mapOf("start" to i, "end" to i + keyword.length)
        i = snippet.indexOf(keyword, i + keyword.length, ignoreCase = !caseSensitive)
    }
    return linkedMapOf("field" to field, "snippet" to snippet, "snippetOffsetInField" to from, "highlights" to highlights)
}

internal fun detailRoutes(routes: Routes) {
    // ?operationId -> RecordData {text, summary, operation_id, summaryLanguage}
    routes.get("/api/user/record") { call ->
        val f = call.fileByOperation(call.query("operationId")) ?: return@get Json.fail(404, "record not found")
        Json.ok(linkedMapOf(
            "text" to if (f.transcriptDone()) f.transcript else null, "summary" to f.summary,
            "operation_id" to f.operationId, "summaryLanguage" to f.summaryLanguage,
        ))
    }

    // SummarizeStreamReq {language, templateId, operationId, pipelineMode, includeMindMap, inWindow} -> SSE
    routes.post("/api/recording/summary/stream") { call ->
        val f = call.fileByOperation(call.body.str("operationId") ?: call.body.str("operation_id"))
            ?: return@post sseError(404, "record not found")
        call.body.bool("inWindow")?.let { call.state.detail().summaryInWindow[f.operationId] = it }
        if (!f.transcriptDone()) {
            return@post if (f.transcribeStatus == "empty") sseError(10022, "Empty transcript") else sseError(10021, "Transcript not ready")
        }
        val includeMindMap = call.body.bool("includeMindMap") ?: true
        val result = call.summarizeFile(f, call.body.str("language"), call.body.str("pipelineMode"), includeMindMap)
            ?: return@post sseError(10022, "Empty transcript")
        summarySse(f.operationId, call.body.int("templateId"), f.pipelineMode, result, includeMindMap)
    }

    // SummaryAsyncStatusReq {operationId} -> SummaryAsyncStatusResp ("none" before any summary).
    routes.post("/api/recording/summary/async/status") { call ->
        val f = call.fileByOperation(call.body.str("operationId")) ?: return@post Json.fail(404, "record not found")
        Json.ok(call.summaryStatusJson(f))
    }

    // SummaryTitleV2Req {language, operationId} -> SummaryTitleResp {title}
    routes.post("/api/recording/summary/title") { call ->
        val f = call.fileByOperation(call.body.str("operationId")) ?: return@post Json.fail(404, "record not found")
        val zh = isZh(call.body.str("language"))
        val firstPassage = f.segments.firstOrNull { it.text.isNotBlank() }?.text
        val title = when {
            firstPassage != null -> shorten(firstPassage, 24)
            else -> (if (zh) "录音 " else "Recording ") + f.createdAt.take(10)
        }
        Json.ok(mapOf("title" to title))
    }

    // SummaryWindowStateReq {operationId, inWindow} -> SummaryWindowStateResp
    routes.post("/api/recording/summary/window-state") { call ->
        val op = call.body.need("operationId")
        val inWindow = call.body.bool("inWindow") ?: false
        call.state.detail().summaryInWindow[op] = inWindow
        Json.ok(mapOf("operationId" to op, "inWindow" to inWindow))
    }

    // AudioRecordUpdateReq {operationId, transcript?, transcribeSegments? (JSON list), summary?} -> AudioRecordUpdateAck
    routes.post("/api/user/audio-record-update/edit") { call ->
        val f = call.fileByOperation(call.body.str("operationId")) ?: return@post Json.fail(404, "record not found")
        val types = mutableListOf<String>()
        call.body.str("transcribeSegments")?.takeIf { it.isNotBlank() }?.let { raw ->
            val arr = runCatching { JsonParser.parseString(raw).asJsonArray }.getOrNull() ?: throw BadRequest("transcribeSegments is not a JSON list")
            f.segments = arr.map { e ->
                val o = e.asJsonObject
                SpeechSegment(
                    o.opt("start")?.asDouble ?: 0.0, o.opt("end")?.asDouble ?: 0.0,
                    o.str("speaker_id") ?: o.str("speakerId") ?: "", o.str("text") ?: "",
                )
            }
            types += "segments"
        }
        val transcript = call.body.str("transcript")
        if (transcript != null) {
            f.transcript = transcript
            types += "transcript"
        } else if ("segments" in types) {
            f.transcript = f.segments.joinToString("\n") { "${it.speakerId}: ${it.text}" }
        }
        call.body.str("summary")?.let {
            f.summary = it
            f.aiSummaryStatus = "done"
            types += "summary"
        }
        val id = call.state.nextId()
        call.state.detail().edits += linkedMapOf("updateId" to id, "operationId" to f.operationId, "types" to types.toList())
        Json.ok(linkedMapOf("updateId" to id, "recordId" to f.id, "type" to types.joinToString(",")))
    }

    // RecordingTopicDirectoryReq {operationId} -> RecordingTopicDirectoryData; chapters of about
    // five minutes, each titled by its first passage.
    routes.post("/api/v2/recording/topic-directory/ensure") { call ->
        val f = call.fileByOperation(call.body.str("operationId")) ?: return@post Json.fail(404, "record not found")
        val d = call.state.detail()
        if (!f.transcriptDone()) {
            return@post Json.ok(linkedMapOf("operationId" to f.operationId, "created" to false, "status" to "not_ready", "chapters" to emptyList<Any>(), "errorCode" to null))
        }
        val existing = d.topicDirectories[f.operationId]
        val dir = existing ?: run {
            val chapters = mutableListOf<Map<String, Any?>>()
            var nextStart = 0.0
            for (s in f.segments) {
                if (s.start >= nextStart && s.text.isNotBlank()) {
                    chapters += linkedMapOf("start" to s.start, "title" to shorten(s.text, 30))
                    nextStart = s.start + 300.0
                }
            }
            TopicDirectory(f.operationId, chapters).also { d.topicDirectories[f.operationId] = it }
        }
        Json.ok(linkedMapOf("operationId" to f.operationId, "created" to (existing == null), "status" to "done", "chapters" to dir.chapters, "errorCode" to null))
    }

    routes.post("/api/v2/recording/topic-directory/detail") { call ->
        val f = call.fileByOperation(call.body.str("operationId")) ?: return@post Json.fail(404, "record not found")
        val dir = call.state.detail().topicDirectories[f.operationId]
        Json.ok(linkedMapOf(
            "operationId" to f.operationId, "created" to false,
            "status" to if (dir == null) "not_generated" else "done", "chapters" to (dir?.chapters ?: emptyList<Any>()), "errorCode" to null,
        ))
    }

    // ── AI transcript correction ──

    // RecordingCorrectionStartReq {recordId, idempotencyKey, correctionMode, instructions, referenceMaterials, inWindow}
    routes.post("/api/v2/recording/correction/start") { call ->
        val d = call.state.detail()
        val f = call.fileById(call.body.need("recordId").toLongOrNull()) ?: return@post Json.fail(10020, "Recording unavailable")
        if (!f.transcriptDone()) {
            return@post if (f.transcribeStatus == "empty") Json.fail(10022, "Empty transcript") else Json.fail(10021, "Transcript not ready")
        }
        if (f.transcript.isBlank()) return@post Json.fail(10022, "Empty transcript")
        fun startJson(r: CorrectionRun) = linkedMapOf(
            "runId" to r.runId, "status" to r.status, "correctionMode" to r.correctionMode, "inputRevision" to "in_${r.attempt}",
            "resultRevision" to r.resultRevision, "createdAt" to Instant.ofEpochMilli(r.startedAtMs).toString(), "engine" to "stand-in",
        )
        d.corrections.values.firstOrNull { it.operationId == f.operationId && it.uid == call.user.id && it.status == "RUNNING" }?.let {
            return@post Json.fail(10024, "A correction is already running", startJson(it))
        }
        val run = CorrectionRun(
            runId = "run_${UUID.randomUUID()}", uid = call.user.id, operationId = f.operationId, recordId = f.id,
            correctionMode = call.body.str("correctionMode")?.takeIf { it.isNotBlank() } ?: "fast_v1",
            startedAtMs = System.currentTimeMillis(), sourceTranscript = f.transcript, sourceSegments = f.segments,
        )
        run.inWindow = call.body.bool("inWindow") ?: false
        d.corrections[run.runId] = run
        Json.ok(startJson(run))
    }

    routes.post("/api/v2/recording/correction/detail") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        Json.ok(run.detailJson())
    }

    // RecordingCorrectionResultReq {runId} -> RecordingCorrectionResultResp
    routes.post("/api/v2/recording/correction/result") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        run.settle()
        val f = call.state.recordings().files[run.operationId]
        Json.ok(linkedMapOf(
            "runId" to run.runId, "resultRevision" to run.resultRevision, "publishStatus" to "PUBLISHED",
            "visibleRevision" to "v${run.resultRevision}", "sourceTranscript" to run.sourceTranscript,
            "transcript" to run.publishedTranscript, "inputRevision" to "in_${run.attempt}",
            "segments" to f?.segments?.map { it.toJson() }, "partial" to false,
        ))
    }

    // {runId, pageNum, pageSize} -> the still pending candidates, paged.
    routes.post("/api/v2/recording/correction/candidates/page") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        run.settle()
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 50).coerceIn(1, 200)
        val all = run.pending()
        Json.ok(linkedMapOf(
            "runId" to run.runId, "candidateVersion" to 1, "pageNum" to page, "pageSize" to size,
            "totalElements" to all.size, "totalPages" to (all.size + size - 1) / size,
            "items" to all.drop((page - 1) * size).take(size),
        ))
    }

    // RecordingCorrectionDecideReq {runId, candidateId, candidateVersion, expectedResultRevision, action, customPatches, idempotencyKey}
    routes.post("/api/v2/recording/correction/decide") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        val key = call.body.need("idempotencyKey")
        run.answered[key]?.let { return@post Json.ok(it) }
        run.settle()
        val (f, err) = call.runFile(run)
        if (err != null) return@post err
        if (call.body.int("expectedResultRevision") != run.resultRevision) return@post Json.fail(10026, "Result revision changed")
        val cid = call.body.need("candidateId")
        val cand = run.pending().firstOrNull { it["candidateId"] == cid } ?: return@post Json.fail(10026, "Candidate is no longer pending")
        val applied = when (call.body.need("action").uppercase()) {
            "ACCEPT" -> {
                run.accepted[cid] = cand.patches().associate { (it["patchId"] as String) to (it["replacementText"] as String? ?: "") }
                listOf(cid)
            }
            "CUSTOM" -> {
                val custom = call.body.opt("customPatches")?.asJsonArray?.associate { e ->
                    e.asJsonObject.need("patchId") to (e.asJsonObject.str("replacementText") ?: "")
                } ?: throw BadRequest("missing customPatches")
                run.accepted[cid] = cand.patches().associate { p ->
                    val pid = p["patchId"] as String
                    pid to (custom[pid] ?: (p["replacementText"] as String? ?: ""))
                }
                listOf(cid)
            }
            "REJECT" -> {
                run.rejected += cid
                emptyList()
            }
            else -> throw BadRequest("unknown action")
        }
        run.resultRevision++
        if (applied.isNotEmpty()) run.publish(f!!)
        val answer = run.decideAnswer(applied)
        run.answered[key] = answer
        Json.ok(answer)
    }

    // RecordingCorrectionAcceptAllReq {runId, expectedResultRevision, candidateIds, idempotencyKey}
    routes.post("/api/v2/recording/correction/accept-all") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        val key = call.body.need("idempotencyKey")
        run.answered[key]?.let { return@post Json.ok(it) }
        run.settle()
        val (f, err) = call.runFile(run)
        if (err != null) return@post err
        if (call.body.int("expectedResultRevision") != run.resultRevision) return@post Json.fail(10026, "Result revision changed")
        val ids = call.body.opt("candidateIds")?.asJsonArray?.map { it.asString } ?: throw BadRequest("missing candidateIds")
        val pending = run.pending().associateBy { it["candidateId"] as String }
        if (ids.any { it !in pending }) return@post Json.fail(10026, "Some candidates are no longer pending")
        ids.forEach { cid ->
            run.accepted[cid] = pending.getValue(cid).patches().associate { (it["patchId"] as String) to (it["replacementText"] as String? ?: "") }
        }
        run.resultRevision++
        run.publish(f!!)
        val answer = run.decideAnswer(ids)
        run.answered[key] = answer
        Json.ok(answer)
    }

    // RecordingCorrectionRevertReq {runId, candidateId, expectedResultRevision, idempotencyKey}
    routes.post("/api/v2/recording/correction/revert") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        val key = call.body.need("idempotencyKey")
        run.answered[key]?.let { return@post Json.ok(it) }
        val (f, err) = call.runFile(run)
        if (err != null) return@post err
        val cid = call.body.need("candidateId")
        if (cid !in run.accepted) return@post Json.fail(404, "Candidate is not accepted")
        if (call.body.int("expectedResultRevision") != run.resultRevision) return@post Json.fail(10027, "Result revision changed")
        run.accepted.remove(cid)
        run.resultRevision++
        run.publish(f!!)
        val answer = run.decideAnswer(emptyList())
        run.answered[key] = answer
        Json.ok(answer)
    }

    // RecordingCorrectionRetryReq {runId, expectedTaskVersion, idempotencyKey, inWindow} -> RetryResp;
    // the same run analyses the current transcript again.
    routes.post("/api/v2/recording/correction/retry") { call ->
        val old = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        if (call.body.int("expectedTaskVersion") != old.taskVersion) return@post Json.fail(10026, "Task version changed")
        val f = call.state.recordings().files[old.operationId] ?: return@post Json.fail(10020, "Recording unavailable")
        val run = CorrectionRun(
            runId = old.runId, uid = old.uid, operationId = old.operationId, recordId = old.recordId,
            correctionMode = old.correctionMode, startedAtMs = System.currentTimeMillis(),
            sourceTranscript = f.transcript, sourceSegments = f.segments,
        )
        run.attempt = old.attempt + 1
        run.taskVersion = old.taskVersion + 1
        run.inWindow = call.body.bool("inWindow") ?: old.inWindow
        call.state.detail().corrections[run.runId] = run
        Json.ok(linkedMapOf("runId" to run.runId, "attempt" to run.attempt, "status" to run.status, "taskVersion" to run.taskVersion))
    }

    // RecordingCorrectionCancelReq {runId, expectedTaskVersion, idempotencyKey} -> CancelResp
    routes.post("/api/v2/recording/correction/cancel") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        if (run.status == "RUNNING" || run.status == "QUEUED") {
            run.status = "CANCELLED"
            run.taskVersion++
        }
        Json.ok(linkedMapOf("runId" to run.runId, "status" to run.status, "retainPartialResult" to false, "taskVersion" to run.taskVersion))
    }

    // RecordingCorrectionWindowStateReq {runId, inWindow}
    routes.post("/api/v2/recording/correction/window-state") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        run.inWindow = call.body.bool("inWindow") ?: false
        Json.ok(mapOf("runId" to run.runId, "inWindow" to run.inWindow))
    }

    // RecordingCorrectionObservationReq {runId, observationId} -> the rule behind a candidate.
    routes.post("/api/v2/recording/correction/observations/detail") { call ->
        val run = call.correctionRun() ?: return@post Json.fail(404, "run not found")
        val obsId = call.body.need("observationId")
        val cand = run.candidates.firstOrNull { "obs_${it["candidateId"]}" == obsId } ?: return@post Json.fail(404, "observation not found")
        Json.ok(linkedMapOf(
            "runId" to run.runId, "analysisRevision" to "an_${run.attempt}",
            "observation" to linkedMapOf(
                "observationId" to obsId, "sourceType" to "rule", "provider" to "stand-in",
                "body" to "${cand["reason"]}\n\n${cand.patches().joinToString("\n") { p -> "\"${(p["anchor"] as Map<*, *>)["originalText"]}\" → \"${p["replacementText"]}\"" }}",
                "results" to emptyList<Any>(), "partial" to false, "contentHash" to null,
            ),
        ))
    }

    // ── Content search ──

    // UserContentSearchReq {module: recording|translation, searchType, keyword, caseSensitive, snippetRadius, folderId, pageNum, pageSize}
    routes.post("/api/v2/user/history/search") { call ->
        val user = call.user
        val keyword = call.body.str("keyword")?.trim().orEmpty()
        val module = call.body.str("module")?.trim()?.lowercase() ?: "recording"
        val type = call.body.str("searchType")?.trim()?.uppercase() ?: "ALL"
        val cs = call.body.bool("caseSensitive") ?: false
        val radius = (call.body.int("snippetRadius") ?: 60).coerceIn(0, 500)
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 20).coerceIn(1, 100)
        val folderId = call.body.long("folderId")
        fun wants(vararg names: String) = type == "ALL" || type in names
        val hits = if (keyword.isEmpty()) emptyList() else if (module.startsWith("translation")) {
            call.state.translationHistories().of(user.id)
                .filter { folderId == null || it.folderId == folderId }
                .sortedByDescending { it.id }
                .mapNotNull { h ->
                    val matches = listOfNotNull(
                        if (wants("FILENAME")) call.searchMatches("filename", h.fileName, keyword, cs, radius) else null,
                        if (wants("ORIGINAL_TEXT", "TRANSCRIPT")) call.searchMatches("original_text", h.originalText, keyword, cs, radius) else null,
                        if (wants("TRANSLATED_TEXT")) call.searchMatches("translated_text", h.translatedText, keyword, cs, radius) else null,
                        if (wants("SUMMARY_CONTENT", "SUMMARY")) call.searchMatches("summary_content", h.summaryContent, keyword, cs, radius) else null,
                    )
                    if (matches.isEmpty()) null else linkedMapOf(
                        "sourceType" to "translation_history", "recordId" to h.id, "operationId" to h.operationId,
                        "title" to h.fileName, "createdAt" to h.createdAt, "matches" to matches,
                    )
                }
        } else {
            val rec = call.state.recordings()
            // folderId 0 is the Default folder, as the app sends it.
            val folderCode = folderId?.let { id -> if (id == 0L) RecordingState.DEFAULT_FOLDER else rec.folders.values.firstOrNull { it.id == id && it.uid == user.id }?.groupCode }
            rec.filesOf(user.id)
                .filter { folderId == null || rec.folderFor(user.id, it.userGroupCode)?.groupCode == folderCode }
                .sortedByDescending { it.id }
                .mapNotNull { f ->
                    val done = f.transcriptDone()
                    val matches = listOfNotNull(
                        if (wants("FILENAME")) call.searchMatches("filename", f.filename, keyword, cs, radius) else null,
                        if (wants("TRANSCRIPT") && done) call.searchMatches("transcript", f.transcript, keyword, cs, radius) else null,
                        if (wants("SUMMARY")) call.searchMatches("summary", f.summary, keyword, cs, radius) else null,
                    )
                    if (matches.isEmpty()) null else linkedMapOf(
                        "sourceType" to "audio_record", "recordId" to f.id, "operationId" to f.operationId,
                        "title" to f.filename, "createdAt" to f.createdAt, "matches" to matches,
                    )
                }
        }
        val content = hits.drop((page - 1) * size).take(size)
        val totalPages = ((hits.size + size - 1) / size).toLong()
        Json.ok(linkedMapOf(
            "content" to content, "totalElements" to hits.size.toLong(), "totalPages" to totalPages,
            "pageNumber" to page.toLong(), "pageSize" to size.toLong(), "first" to (page == 1),
            "last" to (page.toLong() >= totalPages), "empty" to content.isEmpty(),
        ))
    }

    // ── Translation histories ──

    // TranslationHistoryListReq {pageNum, pageSize, folderId?} -> TranslationPageResponse of TranslationHistoryItemDto, newest first.
    routes.post("/api/v2/translation/history/list") { call ->
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 20).coerceIn(1, 100)
        val folderId = call.body.long("folderId")
        val all = call.state.translationHistories().of(call.user.id)
            .filter { folderId == null || it.folderId == folderId }
            .sortedByDescending { it.id }
        Json.ok(linkedMapOf(
            "records" to all.drop((page - 1) * size).take(size).map { it.toItemJson() },
            "total" to all.size.toLong(), "size" to size, "current" to page,
        ))
    }

    // TranslationHistoryDetailReq {id} -> TranslationHistoryDetailDto
    routes.post("/api/v2/translation/history/detail") { call ->
        val h = call.history(call.body.long("id")) ?: return@post Json.fail(404, "history not found")
        Json.ok(h.toDetailJson())
    }

    // TranslationHistoryUpdateReq {id, folderId?, fileName?}
    routes.post("/api/v2/translation/history/update") { call ->
        val h = call.history(call.body.long("id")) ?: return@post Json.fail(404, "history not found")
        call.body.long("folderId")?.let { h.folderId = it.takeIf { id -> id > 0 } }
        call.body.str("fileName")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            h.fileName = it
            h.filenameUpdated = 1
        }
        h.updatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        Json.ok(null)
    }

    // TranslationBatchRemoveReq {ids}
    routes.post("/api/v2/translation/history/remove") { call ->
        val ids = call.body.opt("ids")?.asJsonArray?.map { it.asLong } ?: throw BadRequest("missing ids")
        val st = call.state.translationHistories()
        ids.forEach { id -> if (call.history(id) != null) st.histories.remove(id) }
        Json.ok(null)
    }

    // ?operationId -> PresignGetResp {url} of the history's recorded audio.
    routes.get("/api/v2/translation/history/presign-get") { call ->
        val op = call.query("operationId").orEmpty()
        val h = call.state.translationHistories().of(call.user.id).firstOrNull { it.operationId == op }
            ?: return@get Json.fail(404, "history not found")
        val rec = call.state.recordings()
        val obj = h.audioKey?.let { rec.objects[it] }?.takeIf { it.bytes != null } ?: return@get Json.fail(404, "no audio")
        val (_, uid, id, name) = obj.key.split('/', limit = 4)
        val encoded = java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        Json.ok(mapOf("url" to "${call.detailBaseUrl()}/s3/recordings/$uid/$id/$encoded?X-Amz-Expires=${rec.urlTtlSeconds}&X-Amz-Signature=${obj.signature}"))
    }

    // TranslationSummaryReq {operationId, templateId, clientLocale, includeMindMap} -> TranslationSummaryBack {data}
    routes.post("/api/v2/translation/history/summary") { call ->
        val op = call.body.need("operationId")
        val h = call.state.translationHistories().of(call.user.id).firstOrNull { it.operationId == op }
            ?: return@post Json.fail(404, "history not found")
        val result = SummaryStandIn.ofHistory(h, call.body.str("clientLocale") ?: h.targetLang)
        h.summaryContent = result.markdown
        h.summaryStatus = "done"
        if (call.body.bool("includeMindMap") == true) {
            h.summaryMindMap = result.mindMap
            h.summaryMindMapStatus = "done"
        }
        Json.ok(mapOf("data" to result.markdown))
    }

    // TranslationHistorySummaryStreamReq {operationId, templateId, pipelineMode, clientLocale, includeMindMap} -> SSE
    routes.post("/api/v2/translation/history/summary/stream") { call ->
        val op = call.body.str("operationId") ?: call.body.str("operation_id") ?: return@post sseError(400, "missing operationId")
        val h = call.state.translationHistories().of(call.user.id).firstOrNull { it.operationId == op }
            ?: return@post sseError(404, "history not found")
        if (h.translatedText.isBlank() && h.originalText.isBlank()) return@post sseError(10022, "Empty translation")
        val includeMindMap = call.body.bool("includeMindMap") ?: false
        val result = SummaryStandIn.ofHistory(h, call.body.str("clientLocale") ?: h.targetLang)
        h.summaryContent = result.markdown
        h.summaryStatus = "done"
        h.pipelineMode = call.body.str("pipelineMode") ?: h.pipelineMode ?: "direct"
        if (includeMindMap) {
            h.summaryMindMap = result.mindMap
            h.summaryMindMapStatus = "done"
        }
        summarySse(op, call.body.int("templateId"), h.pipelineMode, result, includeMindMap)
    }
}
