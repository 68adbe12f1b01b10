/*
 * Decides whether the classic-online primary device should start a BLE sync connect by passing
 * several guards in order: no connect or poll already running, no GATT reconnect pending, no
 * recent polling round, and an open reconnect gate. Each guard that blocks writes one BLE_ALIGN
 * skip line through flapDiag with its why, and returns without connecting. Only after every guard
 * passes are pending gate retries cancelled and startSingleDeviceConnect called.
 */
package com.rennorio.blebridge.ble

import android.content.Context
import android.os.SystemClock
import com.rennorio.blebridge.logging.BridgeDailyLog
import timber.log.Timber

/**
 * BLE 对齐：经典在线时，按连接状态、轮询冷却与建连门禁决定是否启动 BLE 同步连接。
 */
internal fun ensureBleMatchesClassicAlign(context: Context, primary: String, currentBle: String?) {
    // Both flags must be false to proceed; otherwise the else branch reports "connecting" when
    // bleConnecting is set, and "polling" only when bleConnecting is false.
    if (!BleMonitor.bleConnecting && !BleMonitor.isPollingConnection) {
        // 🛠️ 如果 GATT 正在重连，不打断，等重连回调
        if (BleConnectionManager.isConnectingOrReconnectPending()) {
            Timber.tag("BleMonitor").d("⏸️ BLE 同步：GATT 连接/重连进行中，跳过")
            BleMonitor.flapDiag(context,
                "BLE_ALIGN primary=${primary} currentBle=${currentBle} action=skip why=reconnect_pending")
            return
        }
        // 🔋 轮询冷却期：上轮刚结束 3 秒内的断开不触发新 BLE 连接，避免频繁扫描
        val now = System.currentTimeMillis()
        // A zero end time means no round has finished yet, so the gap becomes Long.MAX_VALUE and
        // never counts as cooldown.
        val msSinceLastRound = if (BleMonitor.lastPollingRoundEndTime > 0) {
            now - BleMonitor.lastPollingRoundEndTime
        } else {
            Long.MAX_VALUE
        }
        // Example: a round that ended 1200 ms ago gives msSinceLastRound=1200, which is below
        // 3000, so the connect is skipped with cooldownLeftMs=1800.
        if (BleMonitor.lastPollingRoundEndTime > 0 && msSinceLastRound < 3_000L) {
            Timber.tag("BleMonitor").d("⏳ 轮询冷却中（距上轮结束 ${msSinceLastRound}ms），跳过本次启动")
            BleMonitor.flapDiag(context,
                "BLE_ALIGN primary=${primary} currentBle=${currentBle} action=skip why=cooldown cooldownLeftMs=${3_000L - msSinceLastRound}")
            return
        }
        // Reconnect storm guard: the shared gate blocks any connect while a teardown
        // cooldown or GATT-down debounce is still active, then schedules a retry.
        val gate = BleMonitor.reconnectGate.checkConnectAllowed(SystemClock.elapsedRealtime())
        if (!gate.allowed) {
            Timber.tag("BleMonitor").d(
                "⏳ 建连门禁冷却中（why=${gate.reason}，剩余 ${gate.remainingMs}ms），延后对齐 $primary"
            )
            BleMonitor.flapDiag(context,
                "BLE_ALIGN primary=${primary} currentBle=${currentBle} action=skip why=connect_gate gateReason=${gate.reason} cooldownLeftMs=${gate.remainingMs}")
            // A retry is scheduled for exactly the gate's remaining time; a null reason falls back
            // to "connect_gate".
            BleMonitor.scheduleConnectGateRetry(context, gate.remainingMs, gate.reason ?: "connect_gate")
            return
        }
        // 门禁已通过，清掉可能残留的延迟重试定时器
        BleMonitor.cancelConnectGateRetry()
        Timber.tag("BleMonitor").i("✅ 经典在线 $primary，启动 BLE 同步连接")
        BridgeDailyLog.append(context, "I", "BleMonitor", "经典在线 $primary，启动 BLE 同步连接")
        BleMonitor.flapDiag(context,
            "BLE_ALIGN primary=${primary} currentBle=${currentBle} action=connect")
        BleMonitor.startSingleDeviceConnect(primary, context)
    } else {
        BleMonitor.flapDiag(context,
            "BLE_ALIGN primary=${primary} currentBle=${currentBle} action=skip why=${if (BleMonitor.bleConnecting) "connecting" else "polling"}")
    }
}
