/*
 * Turns status fields from several server response types into one lowercase status string, with
 * "pending" as the default when a field is absent or blank. Predicates then answer polling and
 * completion questions by comparing that string against "pending", "done", "empty" and "failed".
 * Every predicate normalizes its argument again, so raw server strings can be passed in directly.
 * A status value outside those four matches no predicate, so each predicate returns false for it.
 */
package com.example.dymestyandroid.recording

import com.example.dymestyandroid.api.AudioUploadRecordListDTO
import com.example.dymestyandroid.api.SttV2Data
import com.example.dymestyandroid.api.SummaryAsyncStartResp
import com.example.dymestyandroid.api.SummaryAsyncStatusResp
import com.example.dymestyandroid.api.TranslationHistoryDetailDto
import com.example.dymestyandroid.api.UserFileDetailResp

object RecordingStatusHelper {
    /**
     * Trims and lowercases the value, then maps null, empty or whitespace-only input to "pending".
     * For example, " DONE " becomes "done" and "   " becomes "pending". Other values pass through
     * unchanged.
     */
    fun normalizeStatus(raw: String?): String {
        return raw
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: "pending"
    }

    /**
     * Falls back to summaryStatus only when transcribeStatus is null. A blank transcribeStatus is
     * not skipped; it normalizes to "pending" instead.
     */
    fun transcribeStatus(data: SttV2Data?): String {
        return normalizeStatus(data?.transcribeStatus ?: data?.summaryStatus)
    }

    fun transcribeStatus(detail: UserFileDetailResp?): String {
        return normalizeStatus(detail?.transcribeStatus ?: detail?.summaryStatus)
    }

    fun aiSummaryStatus(data: SummaryAsyncStatusResp?): String {
        return normalizeStatus(data?.aiSummaryStatus)
    }

    fun aiSummaryStatus(start: SummaryAsyncStartResp?): String {
        // Prefers aiSummaryStatus and falls back to summaryStatus only when the first is null.
        return normalizeStatus(start?.aiSummaryStatus ?: start?.summaryStatus)
    }

    fun aiSummaryStatus(detail: UserFileDetailResp?): String {
        return normalizeStatus(detail?.aiSummaryStatus)
    }

    fun aiSummaryStatus(listItem: AudioUploadRecordListDTO?): String {
        return normalizeStatus(listItem?.aiSummaryStatus)
    }

    fun shouldContinueTranscribePolling(transcribeStatus: String): Boolean {
        return normalizeStatus(transcribeStatus) == "pending"
    }

    fun isTranscribeFinished(transcribeStatus: String): Boolean {
        return normalizeStatus(transcribeStatus) == "done"
    }

    fun isTranscribeEmpty(transcribeStatus: String): Boolean {
        return normalizeStatus(transcribeStatus) == "empty"
    }

    fun isTranscribeFailed(transcribeStatus: String): Boolean {
        return normalizeStatus(transcribeStatus) == "failed"
    }

    fun shouldContinueSummaryPolling(aiSummaryStatus: String): Boolean {
        return normalizeStatus(aiSummaryStatus) == "pending"
    }

    /**
     * Counts "failed" as finished as well as "done". Use isSummaryDone or isSummaryFailed to tell
     * the two outcomes apart.
     */
    fun isSummaryFinished(aiSummaryStatus: String): Boolean {
        val normalized = normalizeStatus(aiSummaryStatus)
        return normalized == "done" || normalized == "failed"
    }

    fun isSummaryDone(aiSummaryStatus: String): Boolean {
        return normalizeStatus(aiSummaryStatus) == "done"
    }

    fun isSummaryFailed(aiSummaryStatus: String): Boolean {
        return normalizeStatus(aiSummaryStatus) == "failed"
    }

    fun shouldAutoStartSummary(
        transcribeStatus: String,
        aiSummaryStatus: String,
        hasLocalSummaryTriggered: Boolean
    ): Boolean {
        // All three conditions must hold. For example, "DONE" with a null-derived "pending" and no
        // local trigger gives true, while a summary already "done" or "failed" gives false.
        return isTranscribeFinished(transcribeStatus) &&
            normalizeStatus(aiSummaryStatus) == "pending" &&
            !hasLocalSummaryTriggered
    }

    fun summaryStatus(resp: SummaryAsyncStatusResp?): String {
        // Uses the opposite fallback order to aiSummaryStatus(start): summaryStatus is checked
        // first here.
        return normalizeStatus(resp?.summaryStatus ?: resp?.aiSummaryStatus)
    }

    fun summaryMindMapStatusOrNull(resp: SummaryAsyncStatusResp?): String? {
        // Unlike the other getters, a missing or blank mind-map status returns null rather than
        // "pending", so callers can tell an absent status from a pending one.
        val raw = resp?.summaryMindMapStatus?.trim().orEmpty()
        return if (raw.isBlank()) null else normalizeStatus(raw)
    }

    fun summaryMindMapStatusOrNull(detail: TranslationHistoryDetailDto?): String? {
        val raw = detail?.summaryMindMapStatus?.trim().orEmpty()
        return if (raw.isBlank()) null else normalizeStatus(raw)
    }
}
