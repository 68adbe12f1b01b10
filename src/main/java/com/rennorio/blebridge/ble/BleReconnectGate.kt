/*
 * Keeps one shared connect gate. Teardowns and GATT-down events each push their own deadline
 * forward. checkConnectAllowed blocks until both deadlines have passed and reports the one that
 * ends later. Separately, it counts consecutive silent GATT timeouts and stops approving recovery
 * once the limit is reached; a notify, a classic UP or resetAll clears that count. Every method is
 * synchronized on the instance, and nowMs must come from the same clock for every record and check
 * call.
 */
package com.rennorio.blebridge.ble

/**
 * 统一的 BLE 重连门禁。
 *
 * 3 条规则：
 *  (a) 任何 teardown 通过 [recordTeardown] 更新 teardownCooldownUntilMs
 *  (b) 异步 GATT DOWN 通过 [recordGattDown] 再来一笔 [gattDownDebounceMs] 去抖
 *  (c) 软失败（silent timeout）连续计数，达到上限（默认 3）后不再允许软恢复
 */
class BleReconnectGate(
    val gattDownDebounceMs: Long = DEFAULT_GATT_DOWN_DEBOUNCE_MS,
    val teardownCooldownMs: Long = DEFAULT_TEARDOWN_COOLDOWN_MS,
    val silentGattTimeoutMs: Long = DEFAULT_SILENT_GATT_TIMEOUT_MS,
    val maxConsecutiveSilentRecoveries: Int = DEFAULT_MAX_CONSECUTIVE_SILENT_RECOVERIES
) {

    /**
     * Absolute deadlines in the caller's clock; 0 means no restriction is active.
     */
    private var gattDownDebounceUntilMs: Long = 0L
    private var teardownCooldownUntilMs: Long = 0L
    private var consecutiveSilentRecoveries: Int = 0

    @Synchronized
    fun recordGattDown(nowMs: Long): Long {
        // A deadline is only ever extended, never shortened. Example: a GATT down at 10000 sets
        // 11200, and a later one at 10500 moves it to 11700.
        val next = nowMs + gattDownDebounceMs
        if (next > gattDownDebounceUntilMs) gattDownDebounceUntilMs = next
        return gattDownDebounceUntilMs
    }

    @Synchronized
    fun recordTeardown(nowMs: Long): Long {
        val next = nowMs + teardownCooldownMs
        if (next > teardownCooldownUntilMs) teardownCooldownUntilMs = next
        return teardownCooldownUntilMs
    }

    /**
     * @return allowed 时 remainingMs=0；否则 reason 指出命中的门禁分支。
     * 若两条门禁同时生效，优先报剩余时间更长的一条。
     */
    @Synchronized
    fun checkConnectAllowed(nowMs: Long): GateCheck {
        val restDown = (gattDownDebounceUntilMs - nowMs).coerceAtLeast(0L)
        val restTeardown = (teardownCooldownUntilMs - nowMs).coerceAtLeast(0L)
        // The connect waits for whichever deadline ends later; both are clamped at 0, so past
        // deadlines add nothing.
        val remaining = maxOf(restDown, restTeardown)
        if (remaining <= 0L) {
            return GateCheck(allowed = true, remainingMs = 0L, reason = null)
        }
        // Example: a teardown has 400 ms left and a GATT down has 900 ms left, so the result is
        // remaining=900 with reason gatt_down_debounce; when both are equal, teardown_cooldown
        // wins.
        val reason = when {
            restTeardown > 0L && restDown > 0L ->
                if (restTeardown >= restDown) "teardown_cooldown" else "gatt_down_debounce"
            restTeardown > 0L -> "teardown_cooldown"
            else -> "gatt_down_debounce"
        }
        return GateCheck(allowed = false, remainingMs = remaining, reason = reason)
    }

    /**
     * silent GATT timeout 触发次数记录。
     * - 未达上限：返回 shouldRecover=true，counter++
     * - 已达上限：返回 shouldRecover=false
     */
    @Synchronized
    fun onSilentGattTimeout(): SilentTimeoutDecision {
        // With the default limit of 3, the first three calls return attempts 1, 2 and 3 with
        // shouldRecover=true; the fourth returns false at attempt 3, and the count stops growing.
        return if (consecutiveSilentRecoveries < maxConsecutiveSilentRecoveries) {
            consecutiveSilentRecoveries += 1
            SilentTimeoutDecision(shouldRecover = true, attempt = consecutiveSilentRecoveries, maxAttempts = maxConsecutiveSilentRecoveries)
        } else {
            SilentTimeoutDecision(shouldRecover = false, attempt = consecutiveSilentRecoveries, maxAttempts = maxConsecutiveSilentRecoveries)
        }
    }

    /** 收到 notify 时清空计数器。 */
    @Synchronized
    fun onNotifyReceived() {
        // Clears only the silent counter; both deadlines are left as they are.
        consecutiveSilentRecoveries = 0
    }

    /** 经典蓝牙恢复 UP 时清空计数器。 */
    @Synchronized
    fun onClassicUp() {
        consecutiveSilentRecoveries = 0
    }

    @Synchronized
    fun currentSilentRecoveryCount(): Int = consecutiveSilentRecoveries

    /** 全量重置。 */
    @Synchronized
    fun resetAll() {
        // Clears both deadlines and the counter, so the next check allows a connect immediately.
        gattDownDebounceUntilMs = 0L
        teardownCooldownUntilMs = 0L
        consecutiveSilentRecoveries = 0
    }

    /**
     * When allowed is true, remainingMs is 0 and reason is null; otherwise reason is either
     * teardown_cooldown or gatt_down_debounce.
     */
    data class GateCheck(
        val allowed: Boolean,
        val remainingMs: Long,
        val reason: String?
    )

    data class SilentTimeoutDecision(
        val shouldRecover: Boolean,
        val attempt: Int,
        val maxAttempts: Int
    )

    companion object {
        const val DEFAULT_GATT_DOWN_DEBOUNCE_MS = 1_200L
        const val DEFAULT_TEARDOWN_COOLDOWN_MS = 1_000L
        const val DEFAULT_SILENT_GATT_TIMEOUT_MS = 15_000L
        const val DEFAULT_MAX_CONSECUTIVE_SILENT_RECOVERIES = 3
    }
}
