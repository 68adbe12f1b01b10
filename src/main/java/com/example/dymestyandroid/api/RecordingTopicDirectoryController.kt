/*
 * Drives topic directory generation for one operation id. ensure makes a single request and turns
 * the response into a result. pollDetailUntilTerminal then fetches detail every POLL_INTERVAL_MS
 * until the status leaves the in-progress set, the caller cancels, or POLL_TIMEOUT_MS passes. Both
 * run on Dispatchers.IO, and request exceptions become result values instead of being rethrown.
 */
package com.example.dymestyandroid.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 主题目录生成编排：ensure → 轮询 detail → 终态、取消或轮询超时。
 */
object RecordingTopicDirectoryController {
    /**
     * The wait comes before every detail request, including the first. Over the 15-minute limit
     * this allows at most about 225 requests.
     */
    const val POLL_INTERVAL_MS: Long = 4_000L

    /** 轮询 detail 的总时长上限（约 15min）。 */
    const val POLL_TIMEOUT_MS: Long = 15 * 60_000L

    suspend fun ensure(
        service: Service,
        operationId: String,
    ): TopicDirectoryEnsureResult {
        return withContext(Dispatchers.IO) {
            // A blank id fails at once, without any network call.
            if (operationId.isBlank()) {
                return@withContext TopicDirectoryEnsureResult(topLevelFailed = true)
            }
            // An exception from the call or from handle() gives a failure that carries only the
            // exception message and no httpCode.
            runCatching {
                service.ensureRecordingTopicDirectory(
                    RecordingTopicDirectoryReq(operationId = operationId),
                ).handle()
            }.fold(
                onSuccess = { resp ->
                    if (resp.result == false || resp.code != 200) {
                        // Success needs result not to be false (null passes) and code to be
                        // exactly 200. Data is still kept on failure so the caller can inspect it.
                        TopicDirectoryEnsureResult(
                            topLevelFailed = true,
                            httpCode = resp.code,
                            message = resp.message,
                            data = resp.data,
                        )
                    } else {
                        TopicDirectoryEnsureResult(data = resp.data)
                    }
                },
                onFailure = { e ->
                    TopicDirectoryEnsureResult(
                        topLevelFailed = true,
                        message = e.message,
                    )
                },
            )
        }
    }

    /**
     * @param shouldCancel 返回 true 时停止轮询
     */
    suspend fun pollDetailUntilTerminal(
        service: Service,
        operationId: String,
        initial: RecordingTopicDirectoryData? = null,
        shouldCancel: () -> Boolean = { false },
        onUpdate: (RecordingTopicDirectoryData) -> Unit = {},
    ): TopicDirectoryPollResult {
        return withContext(Dispatchers.IO) {
            if (operationId.isBlank()) {
                // A blank id returns at once, without calling onUpdate or the service.
                return@withContext TopicDirectoryPollResult()
            }
            var last = initial
            // An initial snapshot is reported first. If its status is no longer in progress, such
            // as done, no polling happens at all.
            if (last != null) {
                onUpdate(last)
                if (!RecordingTopicDirectoryStatus.shouldContinuePolling(last.status)) {
                    return@withContext TopicDirectoryPollResult(last)
                }
            }
            // The deadline uses wall-clock time. A request that starts just before it still runs
            // to completion.
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                // Cancel is checked both before and after the delay, so a cancel during the wait
                // stops the next request.
                if (shouldCancel()) {
                    return@withContext TopicDirectoryPollResult(last, cancelled = true)
                }
                delay(POLL_INTERVAL_MS)
                if (shouldCancel()) {
                    return@withContext TopicDirectoryPollResult(last, cancelled = true)
                }
                // An exception, a non-200 code, result == false or null data all give null, which
                // means no new snapshot.
                val data = runCatching {
                    service.getRecordingTopicDirectoryDetail(
                        RecordingTopicDirectoryReq(operationId = operationId),
                    ).handle()
                }.getOrNull()?.takeIf { it.result != false && it.code == 200 }?.data
                // 请求失败或无数据时保留上一次结果，继续轮询
                data?.let {
                    last = it
                    onUpdate(it)
                    if (!RecordingTopicDirectoryStatus.shouldContinuePolling(it.status)) {
                        return@withContext TopicDirectoryPollResult(it)
                    }
                }
            }
            // On timeout the last good snapshot is returned. It may be the initial one or null.
            TopicDirectoryPollResult(last, timedOut = true)
        }
    }

    /** 章节起点秒数转为 seek 毫秒，负值按 0 处理。 */
    fun seekMsForChapterStart(startSeconds: Double): Int =
        (startSeconds * 1000.0).toInt().coerceAtLeast(0)
}
