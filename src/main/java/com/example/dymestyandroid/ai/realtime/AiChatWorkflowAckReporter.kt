/*
 * Reports a workflow receipt to the server and retries with backoff until the server gives an
 * answer it can act on. reportReceipt builds Params from a receipt and hands them to report.
 * report checks the ids, builds one request and calls the ack endpoint in a loop. interpret sorts
 * each outcome into APPLIED, STOP or RETRY, and the loop ends as soon as the answer is not RETRY.
 * Every attempt is logged through the formatting helpers, which mask the claim token.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.AiChatWorkflowAckReq
import com.example.dymestyandroid.api.AiChatWorkflowAckResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.Service
import kotlinx.coroutines.delay

/**
 * Android client 向 server 汇报 workflow receipt。
 *
 * 决策规则：
 *  - 优先看 `AiChatWorkflowAckResp.mutationStatus`：
 *      * APPLIED            → success，停止
 *      * ALREADY_TERMINAL   → 停止（不重试）
 *      * NOT_FOUND          → 停止
 *      * INVALID_TRANSITION → 停止
 *      * VERSION_CONFLICT   → 停止
 *      * STORE_UNAVAILABLE  → 按剩余预算指数退避重试
 *  - 其余情况：`applied=true` 视作成功；exception / result=false / code 非 0/200 / 缺 mutationStatus
 *    → 指数退避重试；未知 mutationStatus → 停止。
 *  - 重试耗尽后返回 [ReportResult.EXHAUSTED]，绝不假装成功。
 */
object AiChatWorkflowAckReporter {

    private const val TAG = "VoiceClientAction"

    /** 总尝试次数（含首次尝试）。 */
    private const val MAX_ATTEMPTS = 5
    /** 初始退避毫秒；每次翻倍 → 500 / 1000 / 2000 / 4000，上限 8s。 */
    private const val INITIAL_BACKOFF_MS = 500L

    /**
     * Raw inputs before cleanup. report trims the ids and blanks out empty optional fields, so
     * callers may pass untrimmed or empty strings.
     */
    data class Params(
        val sessionId: String?,
        val workflowId: String?,
        val claimToken: String?,
        val idempotencyKey: String?,
        /** 上报的 workflow 状态 */
        val status: String,
        val outcomeRef: String?,
    )

    /** ack 编排的最终结果。 */
    enum class ReportResult {
        /** 缺 association，未发请求。 */
        SKIPPED,
        /** server 接受（APPLIED 或 applied=true）。 */
        APPLIED,
        /** server 已知终态或结构性冲突（ALREADY_TERMINAL / NOT_FOUND / VERSION_CONFLICT / INVALID_TRANSITION 等）；停止不重试、不伪造成功。 */
        STOPPED,
        /** 尝试次数用尽。 */
        EXHAUSTED
    }

    /** 单次尝试结果的分类；供 [report] 编排器决定是否重试。 */
    internal enum class AttemptDecision { APPLIED, RETRY, STOP }

    /**
     * 按 `AiChatWorkflowAckResp.mutationStatus` 分类；未知或缺失时再看 applied / result / code。
     * exception → [AttemptDecision.RETRY]。
     */
    internal fun interpret(
        outcome: Result<ApiResponse<AiChatWorkflowAckResp>>
    ): AttemptDecision {
        // A failed Result means the call threw. It is always retried, whatever was thrown.
        val resp = outcome.getOrNull() ?: return AttemptDecision.RETRY   // 瞬态：exception
        // The status is trimmed and uppercased first, so " applied " matches "APPLIED". A missing
        // status becomes the empty string, which falls through to the else branch.
        val ms = resp.data?.mutationStatus?.trim()?.uppercase().orEmpty()
        // mutationStatus is checked before the applied flag. A "NOT_FOUND" status with
        // applied=true still returns STOP.
        return when (ms) {
            "APPLIED" -> AttemptDecision.APPLIED
            // server 已 terminal、继续 ack 不会改变结果；停止不重试。
            "ALREADY_TERMINAL" -> AttemptDecision.STOP
            // 结构性冲突：NOT_FOUND / INVALID_TRANSITION / VERSION_CONFLICT。
            "NOT_FOUND", "INVALID_TRANSITION", "VERSION_CONFLICT" -> AttemptDecision.STOP
            // server 存储瞬时不可用 → 重试。
            "STORE_UNAVAILABLE" -> AttemptDecision.RETRY
            else -> {
                // applied=true 视作成功。
                if (resp.data?.applied == true) AttemptDecision.APPLIED
                // 业务失败（result=false 或 code!=0/200）→ 重试。
                else if (resp.result == false || (resp.code != 0 && resp.code != 200)) AttemptDecision.RETRY
                // 业务成功但缺 mutationStatus → 重试；未知 mutationStatus → 停止。
                else if (ms.isEmpty()) AttemptDecision.RETRY
                else AttemptDecision.STOP
            }
        }
    }

    /**
     * 用 [CalendarWorkflowReceipt] 的 status / outcomeRef 组装 [Params] 并上报。
     */
    suspend fun reportReceipt(
        sessionId: String?,
        workflowId: String?,
        claimToken: String?,
        idempotencyKey: String?,
        receipt: CalendarWorkflowReceipt,
        service: Service = ApiProvider.service,
    ): ReportResult = report(
        Params(
            sessionId = sessionId,
            workflowId = workflowId,
            claimToken = claimToken,
            idempotencyKey = idempotencyKey,
            status = receipt.status,
            outcomeRef = receipt.outcomeRef,
        ),
        service = service,
    )

    /**
     * Returns as soon as one attempt is APPLIED or STOP. Otherwise it keeps trying until the
     * attempt count runs out. The delay and call parameters exist so the timing and the HTTP call
     * can be replaced.
     */
    suspend fun report(
        params: Params,
        service: Service = ApiProvider.service,
        // 可覆盖：默认 = 生产配置。
        maxAttempts: Int = MAX_ATTEMPTS,
        initialBackoffMs: Long = INITIAL_BACKOFF_MS,
        delayMs: suspend (Long) -> Unit = { delay(it) },
        // 可注入替代真实 HTTP 调用；为 null 时走 `service.ackAiChatWorkflow`。
        ackCall: (suspend (AiChatWorkflowAckReq) -> ApiResponse<AiChatWorkflowAckResp>)? = null
    ): ReportResult {
        // Blank and whitespace-only ids count as missing, and the trimmed values are the ones
        // sent.
        val sessionId = params.sessionId?.trim().orEmpty()
        val workflowId = params.workflowId?.trim().orEmpty()
        val claimToken = params.claimToken?.trim().orEmpty()
        // The request is sent only when all three ids are present. Otherwise nothing goes out and
        // the log records which ids were present, not their values.
        if (sessionId.isEmpty() || workflowId.isEmpty() || claimToken.isEmpty()) {
            VoiceRtcDiag.d(
                TAG,
                "workflow ack skipped: missing association session=${sessionId.isNotEmpty()} " +
                    "wf=${workflowId.isNotEmpty()} claim=${claimToken.isNotEmpty()}"
            )
            return ReportResult.SKIPPED
        }

        // The request is built once and the same object is reused on every attempt. Each retry
        // therefore carries the same idempotencyKey.
        val req = AiChatWorkflowAckReq(
            sessionId = sessionId,
            workflowId = workflowId,
            claimToken = claimToken,
            idempotencyKey = params.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() },
            status = params.status,
            outcomeRef = params.outcomeRef?.trim()?.takeIf { it.isNotEmpty() },
        )

        val call = ackCall ?: { r -> service.ackAiChatWorkflow(r) }
        // The floor of 1 ms lets the doubling grow. A backoff of 0 would stay 0 forever.
        var backoff = initialBackoffMs.coerceAtLeast(1L)
        // A zero or negative maxAttempts still makes exactly one attempt.
        val attempts = maxAttempts.coerceAtLeast(1)

        for (attempt in 1..attempts) {
            // Exceptions from the call are caught here and become a failed Result. interpret then
            // treats them as RETRY.
            val outcome = runCatching { call(req) }
            val decision = interpret(outcome)
            // 每次尝试都记录 {req, resp}；claimToken 已 mask。
            VoiceRtcDiag.i(
                TAG,
                "workflow ack attempt=$attempt decision=$decision req=${formatReqForLog(req)} resp=${formatRespForLog(outcome)}"
            )
            when (decision) {
                AttemptDecision.APPLIED -> return ReportResult.APPLIED
                AttemptDecision.STOP -> return ReportResult.STOPPED
                AttemptDecision.RETRY -> {
                    // There is no wait after the last attempt. With the defaults, attempts 1 to 4
                    // are followed by waits of 500, 1000, 2000 and 4000 ms, 7500 ms in total. An
                    // initialBackoffMs of 3000 would give waits of 3000, 6000, 8000 and 8000.
                    if (attempt < attempts) {
                        delayMs(backoff)
                        // 翻倍退避，上限 8s。
                        backoff = (backoff * 2).coerceAtMost(8_000L)
                    }
                }
            }
        }

        // This point is reached only when every attempt returned RETRY.
        VoiceRtcDiag.w(
            TAG,
            "workflow ack exhausted attempt=$maxAttempts req=${formatReqForLog(req)}"
        )
        return ReportResult.EXHAUSTED
    }

    // ─── log helpers ──────────────────────────────────────────────────────────
    //
    // claimToken mask 为前 4 位 + "***"（长度 ≤ 4 时只留 "***"），不把完整 token 写进 log。

    internal fun formatReqForLog(body: AiChatWorkflowAckReq): String {
        // An empty token stays empty. "abc" becomes "***" and "abcdefg" becomes "abcd***".
        val maskedClaim = if (body.claimToken.isEmpty()) "" else
            if (body.claimToken.length <= 4) "***" else body.claimToken.take(4) + "***"
        return "{\"sessionId\":${jsonStr(body.sessionId)},\"workflowId\":${jsonStr(body.workflowId)}," +
            "\"claimToken\":${jsonStr(maskedClaim)},\"idempotencyKey\":${jsonStrOrNull(body.idempotencyKey)}," +
            "\"status\":${jsonStr(body.status)},\"outcomeRef\":${jsonStrOrNull(body.outcomeRef)}}"
    }

    /**
     * Builds a JSON-like summary of one outcome. A thrown error gives an error entry, and a
     * response gives its code, result, message and selected data fields.
     */
    internal fun formatRespForLog(outcome: Result<ApiResponse<AiChatWorkflowAckResp>>): String {
        val err = outcome.exceptionOrNull()
        if (err != null) {
            // The exception's simple class name is joined with its message. A null message appears
            // as the text "null".
            return "{\"error\":${jsonStr(err::class.java.simpleName + ": " + err.message)}}"
        }
        val r = outcome.getOrNull() ?: return "{\"error\":\"null\"}"
        val d = r.data
        // code, result, applied and version are inserted without quotes. Null values therefore
        // print as the JSON literal null.
        return "{\"code\":${r.code},\"result\":${r.result}," +
            "\"message\":${jsonStr(r.message)}," +
            "\"data\":{\"applied\":${d?.applied}," +
            "\"mutationStatus\":${jsonStrOrNull(d?.mutationStatus)}," +
            "\"phase\":${jsonStrOrNull(d?.phase)}," +
            "\"version\":${d?.version}}}"
    }

    /**
     * Backslashes are escaped before quotes. Otherwise the backslashes added for quotes would be
     * escaped a second time.
     */
    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * Keeps null separate from the string "null" by writing an unquoted null.
     */
    private fun jsonStrOrNull(s: String?): String = if (s == null) "null" else jsonStr(s)
}
