/*
 * Decides whether to start a BLE connection to the primary device while its classic link is
 * online. It skips if a connect or polling pass is already running, if a GATT connect or reconnect
 * is pending, or if the last polling round ended less than 3000 ms ago. Each outcome is logged
 * through BleMonitor.flapDiag, and the connect path hands off to
 * BleMonitor.startSingleDeviceConnect.
 */
package com.rennorio.blebridge.ble

import android.content.Context

import com.rennorio.blebridge.logging.BridgeDailyLog

import timber.log.Timber

class BleMatchesClassicAlign(private val context: Context, private val primary: String, private val currentBle: String) {
    operator fun invoke() {
        if (BleMonitor.bleConnecting || BleMonitor.isPollingConnection) {
            BleMonitor.flapDiag(context, "BLE_ALIGN primary=$primary currentBle=$currentBle action=skip why=${if (BleMonitor.bleConnecting) "connecting" else "polling"}")
            return
        }

        if (BleConnectionManager.isConnectingOrReconnectPending()) {
            Timber.tag("BleMonitor").d("⏸️ BLE 同步：GATT 连接/重连进行中，跳过")
            BleMonitor.flapDiag(context, "BLE_ALIGN primary=$primary currentBle=$currentBle action=skip why=reconnect_pending")
            return
        }

        val now = System.currentTimeMillis()
        // An end time of zero or less means no round has finished yet, so the gap counts as
        // unlimited and the cooldown cannot apply. For example, a round that ended 1200 ms ago is
        // skipped with cooldownLeftMs=1800.
        val timeSinceLastRound = if (BleMonitor.lastPollingRoundEndTime > 0) now - BleMonitor.lastPollingRoundEndTime else Long.MAX_VALUE
        if (BleMonitor.lastPollingRoundEndTime > 0 && timeSinceLastRound < 3000) {
            Timber.tag("BleMonitor").d("⏳ 轮询冷却中（距上轮结束 ${timeSinceLastRound}ms），跳过本次启动")
            BleMonitor.flapDiag(context, "BLE_ALIGN primary=$primary currentBle=$currentBle action=skip why=cooldown cooldownLeftMs=${3000 - timeSinceLastRound}")
            return
        }

        Timber.tag("BleMonitor").i("✅ 经典在线 $primary，启动 BLE 同步连接")
        BridgeDailyLog.append(context, "I", "BleMonitor", "经典在线 $primary，启动 BLE 同步连接")
        BleMonitor.flapDiag(context, "BLE_ALIGN primary=$primary currentBle=$currentBle action=connect")
        BleMonitor.startSingleDeviceConnect(primary, context)
    }
}
