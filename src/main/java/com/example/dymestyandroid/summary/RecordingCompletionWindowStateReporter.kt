/*
 * Reports to the server, per summary operation or correction run, whether its screen is showing,
 * while keeping at most one request in flight per key. The public setters trim and validate the
 * id, then hand a prefixed key and a posting lambda to enqueue. Enqueue records the wanted value
 * in a shared Slot and starts a worker only if none is running. The worker drains the latest value
 * through postWithRetry under the slot's mutex. When the worker ends, it either restarts itself
 * for a late value or drops the slot.
 */
package com.example.dymestyandroid.summary

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RecordingCorrectionWindowStateReq
import com.example.dymestyandroid.api.SummaryWindowStateReq
import com.example.dymestyandroid.api.handle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * 녹음 완료 후 요약·보정 화면이 창에 떠 있는지(inWindow)를 서버에 보고하는 전송기.
 *
 * ## 순서 보장 모델 (Mutex + desired 병합)
 * - [Slot.mutex]: 키별 직렬화. 같은 키의 전송이 동시에 진행되지 않는다.
 * - [Slot.desired]: 보고가 겹치면 가장 최근 값만 남긴다. 워커는 잠금 안에서 [Slot.desired]를 꺼내 비운 뒤 전송하며, 매 시도 전에 더 새 값이 들어와 있으면 그 회차의 POST를 건너뛴다(stale skip).
 * - 연속 보고는 [Slot.running] + [Slot.desired]로 처리한다: 워커가 돌고 있으면 새 보고는 [Slot.desired]만 갱신하고 끝난다. 워커가 [Slot.mutex]를 풀 때 [Slot.desired]가 남아 있으면 [enqueue]를 다시 호출해 새 코루틴으로 이어 받는다.
 *
 * ## 재시도
 * 전송 예외, 또는 응답의 result가 false이거나 code가 200이 아닌 경우 최대 [MAX_ATTEMPTS]회까지 [BASE_BACKOFF_MS] × 시도 횟수만큼 기다렸다가 재시도한다.
 *
 * ## 생명주기
 * 내부 [scope]는 싱글톤 수명과 같다. 슬롯은 워커가 끝났을 때 대기 중인 값이 없으면 맵에서 제거된다.
 */
object RecordingCompletionWindowStateReporter {

    private const val TAG = "WindowStateReporter"
    /**
     * With these values a key that keeps failing waits 400 ms after attempt 1 and 800 ms after
     * attempt 2, with no wait after attempt 3, so at most 1200 ms of backoff per value.
     */
    private const val MAX_ATTEMPTS = 3
    private const val BASE_BACKOFF_MS = 400L

    /**
     * SupervisorJob keeps one failed worker from cancelling the scope and stopping the workers of
     * other keys.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class Slot {
        val mutex = Mutex()
        @Volatile
        var desired: Boolean? = null
        val running = AtomicBoolean(false)
    }

    /**
     * The "summary:" and "correction:" prefixes keep a summary id and a run id with the same text
     * in separate slots.
     */
    private val slots = ConcurrentHashMap<String, Slot>()

    fun setSummaryInWindow(operationId: String, inWindow: Boolean) {
        // Blank or whitespace-only ids are ignored, so no slot or request is created for them.
        val op = operationId.trim()
        if (op.isEmpty()) return
        enqueue("summary:$op", inWindow) { desired ->
            postSummary(op, desired)
        }
    }

    fun setCorrectionInWindow(runId: String, inWindow: Boolean) {
        val id = runId.trim()
        if (id.isEmpty()) return
        enqueue("correction:$id", inWindow) { desired ->
            postCorrection(id, desired)
        }
    }

    private fun enqueue(
        key: String,
        inWindow: Boolean,
        post: suspend (Boolean) -> Boolean
    ) {
        // The value is stored before the running check, so an active worker sees it on its next
        // loop or stale check even when this call returns early.
        val slot = slots.compute(key) { _, s -> (s ?: Slot()).also { it.desired = inWindow } }!!
        // Only the caller that flips running from false to true launches a worker, so each slot
        // has at most one worker.
        if (!slot.running.compareAndSet(false, true)) {
            Timber.tag(TAG).d("coalesce key=$key desired=$inWindow")
            return
        }
        scope.launch {
            try {
                slot.mutex.withLock {
                    while (true) {
                        val d = slot.desired ?: break
                        slot.desired = null
                        val ok = postWithRetry(key, d, slot, post)
                        if (!ok) {
                            // If a newer value arrived during the failed retries, the loop goes on
                            // and sends that value instead of stopping.
                            if (slot.desired != null) continue
                            break
                        }
                    }
                }
            } finally {
                slot.running.set(false)
                // A value set after the loop ended is handed to a fresh enqueue. Otherwise the
                // entry is deleted only if it still maps to this same slot, idle and empty.
                slot.desired?.let { pending ->
                    enqueue(key, pending, post)
                } ?: slots.computeIfPresent(key) { _, s ->
                    if (s === slot && s.desired == null && !s.running.get()) null else s
                }
            }
        }
    }

    private suspend fun postWithRetry(
        key: String,
        inWindow: Boolean,
        slot: Slot,
        post: suspend (Boolean) -> Boolean
    ): Boolean {
        for (attempt in 1..MAX_ATTEMPTS) {
            // A non-null desired means a newer call replaced this value. Returning true makes the
            // caller loop pick up the newer value rather than send the old one.
            val current = slot.desired
            if (current != null) {
                Timber.tag(TAG).d("skip stale key=$key was=$inWindow now=$current")
                return true
            }
            try {
                val accepted = post(inWindow)
                if (accepted) {
                    Timber.tag(TAG).d("ok key=$key inWindow=$inWindow")
                    return true
                }
                Timber.tag(TAG).w("reject key=$key inWindow=$inWindow attempt=$attempt")
            } catch (e: Exception) {
                Timber.tag(TAG).w("fail key=$key inWindow=$inWindow attempt=$attempt: ${e.message}")
            }
            if (slot.desired != null) {
                Timber.tag(TAG).d("abort retry key=$key newer=${slot.desired}")
                return true
            }
            if (attempt < MAX_ATTEMPTS) {
                delay(BASE_BACKOFF_MS * attempt)
            }
        }
        // False is returned only after all three attempts failed and no newer value showed up.
        return false
    }

    private suspend fun postSummary(operationId: String, inWindow: Boolean): Boolean {
        val response = handle(
            ApiProvider.service.updateRecordingSummaryWindowState(
                SummaryWindowStateReq(operationId = operationId, inWindow = inWindow)
            )
        )
        return isSuccess(response.result, response.code)
    }

    private suspend fun postCorrection(runId: String, inWindow: Boolean): Boolean {
        val response = handle(
            ApiProvider.service.updateRecordingCorrectionWindowState(
                RecordingCorrectionWindowStateReq(runId = runId, inWindow = inWindow)
            )
        )
        return isSuccess(response.result, response.code)
    }

    /**
     * A null result does not block success: null with 200 passes, while true with 500 or false
     * with 200 fails.
     */
    private fun isSuccess(result: Boolean?, code: Int): Boolean {
        if (result == false) return false
        return code == 200
    }
}
