/*
 * Watches the GAIA connection during an over-the-air upgrade, passes every state to the manager's
 * callback, and decides whether a drop is an expected reboot or an upgrade failure. Each callback
 * only queues work on manager.scope, and that work reads and writes the manager's currentDevice,
 * expectingReboot, reconnectJob and currentState. A drop or error during the reboot phase starts
 * one polling job that calls reconnect() until TransportManager.device is non-null or the timeout
 * passes. A CONNECTED event while expectingReboot is set clears the flag and cancels that job.
 */
package com.example.dymestyandroid.ota

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.publications.core.ExecutionType
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class GaiaOTAConnectionSubscriber(private val manager: GaiaOTAManager) : ConnectionSubscriber {
    
    override fun getExecutionType(): ExecutionType = ExecutionType.BACKGROUND

    override fun onConnectionStateChanged(device: Device, state: ConnectionState) {
        Timber.tag("GaiaOTAManager").d("🔌 连接状态变化: ${device.bluetoothAddress} -> $state")
        
        // Handling is queued on manager.scope, so the callback and the field updates run after
        // this method has returned.
        manager.scope.launch {
            // The callback runs for every state, before the branching, including states that only
            // get logged.
            manager.onConnectionStateCallback?.invoke(state)
            
            when (state) {
                ConnectionState.CONNECTING -> {
                    Timber.tag("GaiaOTAManager").d("✅ 设备连接中: ${device.bluetoothAddress}")
                    // currentDevice is set at CONNECTING as well, not only at CONNECTED.
                    manager.currentDevice = device
                }
                ConnectionState.CONNECTED -> {
                    Timber.tag("GaiaOTAManager").d("✅ 设备已连接: ${device.bluetoothAddress}")
                    manager.currentDevice = device
                    // Clearing the flag and cancelling the job stops further reconnect() calls,
                    // and the job can no longer report a reboot timeout.
                    if (manager.expectingReboot) {
                        manager.expectingReboot = false
                        manager.reconnectJob?.cancel()
                        manager.reconnectJob = null
                        Timber.tag("GaiaOTAManager").d("🔁 重启后已重连，expectingReboot=false")
                    }
                }
                ConnectionState.DISCONNECTED -> {
                    Timber.tag("GaiaOTAManager").d("❌ 设备已断开: ${device.bluetoothAddress}")
                    // Reboot phases are checked first, so a drop while in REBOOT or RECONNECTING
                    // never becomes an error, whatever the other branches say.
                    if (manager.expectingReboot || manager.currentState == UpgradeState.REBOOT || manager.currentState == UpgradeState.RECONNECTING) {
                        Timber.tag("GaiaOTAManager").d("📱 设备重启期正常断开，进入重连等待…")
                        startReconnectLoop()
                    } else if (manager.currentState == UpgradeState.UPLOAD || manager.currentState == UpgradeState.VALIDATION) {
                        manager.onError("Device disconnected during upgrade")
                    } else if (manager.currentState != UpgradeState.COMPLETE && manager.currentState != UpgradeState.END && manager.currentState != UpgradeState.ABORTED) {
                        manager.onError("Device disconnected during upgrade")
                    }
                }
                else -> {
                    Timber.tag("GaiaOTAManager").d("🔄 连接状态: $state")
                }
            }
        }
    }

    override fun onConnectionError(device: Device, reason: BluetoothStatus) {
        Timber.tag("GaiaOTAManager").e("❌ 连接错误: ${device.bluetoothAddress}, 原因: $reason")
        
        manager.scope.launch {
            // A reconnection timeout is always an error, even during a reboot, because it is
            // checked before the reboot test.
            if (reason == BluetoothStatus.RECONNECTION_TIME_OUT) {
                manager.onError("Upgrade reconnection timeout")
            } else if (!manager.expectingReboot && manager.currentState != UpgradeState.REBOOT && manager.currentState != UpgradeState.RECONNECTING) {
                manager.onError("Connection error: $reason")
            } else {
                Timber.tag("GaiaOTAManager").w("⚠️ 重启期连接错误（忽略），继续等待重连…")
                // Errors during the reboot phase restart polling; if a job is already active, this
                // call does nothing.
                startReconnectLoop()
            }
        }
    }

    /**
     * With the defaults, attempts start at about 0, 5, 10, 15, 20 and 25 s, so there are at most
     * six reconnect() calls if each call returns quickly.
     */
    private fun startReconnectLoop(
        timeoutMs: Long = 30000L,
        intervalMs: Long = 5000L
    ) {
        Timber.tag("GaiaOTAManager").d("startReconnectLoop() called, expectingReboot=${manager.expectingReboot}, timeoutMs=$timeoutMs, intervalMs=$intervalMs")
        Timber.tag("GaiaOTAManager").d("reconnectJob?.isActive: ${manager.reconnectJob?.isActive}")
        // This guard keeps at most one polling job; a finished or cancelled job lets a new one
        // start.
        if (manager.reconnectJob?.isActive == true) {
            Timber.tag("GaiaOTAManager").d("⏸ 已有重连任务在执行，直接返回，不再重复创建")
            return
        }

        manager.reconnectJob = manager.scope.launch(Dispatchers.Main) {
            val start = System.currentTimeMillis()

            // If the transport manager can't be obtained, the job ends without calling onError,
            // and expectingReboot is left as it was.
            val tm = try {
                GaiaClientService.getTransportManager()
            } catch (e: Throwable) {
                Timber.tag("GaiaOTAManager").e(e, "%s", "❌ 获取 TransportManager 失败，无法执行重连: ${e.message}")
                return@launch
            }

            Timber.tag("GaiaOTAManager").d(
                "🔁 重连协程启动，开始时间=$start, 当前device=${tm.device?.bluetoothAddress}"
            )

            /**
             * 判断标准说明：
             * - 不使用事件监听（BLECoreListener / ConnectionSubscriber / GaiaManager）
             * - 只通过 TransportManager.device 是否恢复来推断是否已重连
             */

            var attempt = 0

            while (System.currentTimeMillis() - start < timeoutMs) {
                val elapsed = System.currentTimeMillis() - start

                // ✅ 用 device 是否恢复来判定“是否已重连”
                val currentDevice = tm.device
                // This is checked before calling reconnect(), so no call is made once the device
                // is back.
                if (currentDevice != null) {
                    Timber.tag("GaiaOTAManager").d(
                        "✅ 检测到 TransportManager.device 已非空，addr=${currentDevice.bluetoothAddress}, elapsed=${elapsed}ms，结束重连循环"
                    )
                    break
                }

                attempt++
                Timber.tag("GaiaOTAManager").d(
                    "🔁 第 $attempt 次尝试 reconnect()，elapsed=${elapsed}ms / $timeoutMs ms"
                )

                // A failing reconnect() is only logged, and the loop goes on to the next attempt.
                runCatching {
                    tm.reconnect()
                }.onSuccess {
                    Timber.tag("GaiaOTAManager").d("📨 调用 tm.reconnect() 成功返回（不代表已连上，继续观察）")
                }.onFailure { e ->
                    Timber.tag("GaiaOTAManager").w(e, "%s", "⚠️ tm.reconnect() 调用失败: ${e.message}")
                }

                // delay suspends without blocking the main thread and is where cancellation from
                // the CONNECTED handler ends the job.
                delay(intervalMs)

                // ✅ delay 后再次检查 device 是否已经恢复
                val device = tm.device
                // Re-checking here ends the loop straight away instead of waiting for the next
                // pass.
                if (device != null) {
                    val elapsedAfterDelay = System.currentTimeMillis() - start
                    Timber.tag("GaiaOTAManager").d(
                        "✅ delay 后发现 device 已连接: addr=${device.bluetoothAddress}, elapsed=${elapsedAfterDelay}ms，结束重连循环"
                    )
                    break
                }
            }

            val totalElapsed = System.currentTimeMillis() - start

            val finalDevice = tm.device
            if (finalDevice == null) {
                Timber.tag("GaiaOTAManager").w(
                    "⏰ 重连循环结束：仍未获取到 device，totalElapsed=${totalElapsed}ms, expectingReboot=${manager.expectingReboot}"
                )

                // A timeout is only reported while expectingReboot is still set; a loop started
                // only because of the REBOOT or RECONNECTING state just logs it. The flag is
                // cleared before onError is called.
                if (manager.expectingReboot) {
                    manager.expectingReboot = false
                    manager.onError(
                        "Reconnection timed out after reboot " +
                                "(elapsed=${totalElapsed}ms, attempts=$attempt)"
                    )
                }
            } else {
                Timber.tag("GaiaOTAManager").d(
                    "🎉 重连循环结束：device 已存在 addr=${finalDevice.bluetoothAddress}, " +
                            "totalElapsed=${totalElapsed}ms, attempts=$attempt, expectingReboot=${manager.expectingReboot}"
                )
            }
        }

        Timber.tag("GaiaOTAManager").d("startReconnectLoop() 已创建新的 reconnectJob=${manager.reconnectJob}")
    }
}
