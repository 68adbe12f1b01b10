/*
 * Polls one history record's detail on the IO dispatcher until its summary reaches an end state,
 * the caller cancels, or thirty minutes pass, and packs the outcome into a
 * TranslationAsyncSummaryPollResult. RecordingStatusHelper normalizes the status and decides
 * whether other values keep polling. A thrown request or non-200 reply does not end the loop; it
 * is retried after the poll interval.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.recording.RecordingStatusHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 翻译历史后台摘要轮询控制器：
 * - 按 [historyId] 轮询该条记录详情
 * - `summary_status=done` 后返回 `summary_content` 与 `summary_mindmap`
 */
object TranslationHistorySummaryAsyncController {

    /** 轮询间隔：2 秒 */
    const val POLL_INTERVAL_MS = 2_000L

    /**
     * Wait before the first request; callers can replace it through initialDelayMs.
     */
    const val POLL_INITIAL_DELAY_MS = 1_000L

    /** 轮询超时：30 分钟 */
    const val POLL_TIMEOUT_MS = 30 * 60 * 1_000L

    /**
     * 按 history_id 轮询详情接口，直到摘要终态、取消或超时。
     */
    suspend fun pollDetailUntilSummaryDone(
        service: Service,
        historyId: Long,
        initialDelayMs: Long = POLL_INITIAL_DELAY_MS,
        shouldCancel: () -> Boolean = { false },
    ): TranslationAsyncSummaryPollResult = withContext(Dispatchers.IO) {
        // Non-positive ids fail at once, without any delay or request.
        if (historyId <= 0L) {
            return@withContext TranslationAsyncSummaryPollResult(
                failed = true,
            )
        }
        delay(initialDelayMs)
        // The deadline is set after the initial delay, so with defaults the call can last about 31
        // minutes, plus any request still running.
        val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                return@withContext TranslationAsyncSummaryPollResult(timedOut = true)
            }
            // Cancellation returns the result built with no arguments, unlike the failure and
            // timeout paths.
            if (shouldCancel()) {
                return@withContext TranslationAsyncSummaryPollResult()
            }
            // Any exception from the request becomes null, so it is retried like a non-200 reply.
            val response = try {
                service.getTranslationHistoryDetail(TranslationHistoryDetailReq(historyId)).handle()
            } catch (_: Throwable) {
                null
            }
            val item = if (response?.code == 200) response.data else null
            if (item == null) {
                delay(POLL_INTERVAL_MS)
                continue
            }
            val summaryStatus = RecordingStatusHelper.normalizeStatus(item.summaryStatus)
            val summaryMindMap = RecordingStatusHelper.summaryMindMapStatusOrNull(item)

            // Whitespace-only summary text is reported as null, while the mind map content is
            // passed through as received.
            if (summaryStatus == "done") {
                val summaryContent = item.summaryContent
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                return@withContext TranslationAsyncSummaryPollResult(
                    summary = summaryContent,
                    mindMap = item.summaryMindMap,
                    mindMapStatus = summaryMindMap,
                    fileName = item.fileName,
                    filenameUpdated = item.filenameUpdated,
                )
            }
            if (summaryStatus == "failed") {
                return@withContext TranslationAsyncSummaryPollResult(
                    mindMapStatus = summaryMindMap,
                    fileName = item.fileName,
                    filenameUpdated = item.filenameUpdated,
                    failed = true,
                )
            }
            // Any status the helper does not treat as still in progress ends the poll as failed,
            // without file name data.
            if (!RecordingStatusHelper.shouldContinueSummaryPolling(summaryStatus)) {
                return@withContext TranslationAsyncSummaryPollResult(
                    failed = true,
                )
            }
            delay(POLL_INTERVAL_MS)
        }
        // The loop only ends through its returns; this gives the block its result type.
        @Suppress("UNREACHABLE_CODE")
        TranslationAsyncSummaryPollResult(timedOut = true)
    }
}
