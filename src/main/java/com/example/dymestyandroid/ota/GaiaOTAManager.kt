/*
 * Polls a Gaia transport manager until it reports a connected device or a time budget runs out,
 * asking it to reconnect between checks. Each round checks device, calls reconnect, waits
 * intervalMs and checks again; one final read of device decides the outcome. On timeout it clears
 * expectingReboot and calls onError only if that flag was set.
 */
package com.example.dymestyandroid.ota

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * 循环调用 reconnect()，直到 TransportManager.device 非空或超过 timeoutMs
 */
private suspend fun GaiaOTAManager.startReconnectLoop(timeoutMs: Long, intervalMs: Long) {
    val startTs = System.currentTimeMillis()

    // If the transport manager cannot be obtained, the function returns at once without touching
    // expectingReboot or calling onError.
    val tm = try {
        GaiaClientService.getTransportManager()
    } catch (e: Throwable) {
        Timber.tag("GaiaOTAManager").e(e, "%s", "❌ 获取 TransportManager 失败，无法执行重连: ${e.message}")
        return
    }

    Timber.tag("GaiaOTAManager").d("🔁 重连协程启动，开始时间=$startTs, 当前device=${tm.device?.bluetoothAddress}")

    var attemptCount = 0
    // Elapsed wall-clock time is tested before each round. With timeoutMs 10000 and intervalMs
    // 2000 this gives about five reconnect attempts, fewer if reconnect itself is slow.
    loop@ while (System.currentTimeMillis() - startTs < timeoutMs) {
        val elapsed = System.currentTimeMillis() - startTs
        val device = tm.device
        if (device != null) {
            Timber.tag("GaiaOTAManager").d("✅ 检测到 TransportManager.device 已非空，addr=${device.bluetoothAddress}, elapsed=${elapsed}ms，结束重连循环")
            break@loop
        }

        attemptCount++
        Timber.tag("GaiaOTAManager").d("🔁 第 $attemptCount 次尝试 reconnect()，elapsed=${elapsed}ms / $timeoutMs ms")

        // Failures are only logged, so one failed attempt does not end the loop.
        runCatching { tm.reconnect() }
            .onSuccess {
                Timber.tag("GaiaOTAManager").d("📨 调用 tm.reconnect() 成功返回（不代表已连上，继续观察）")
            }
            .onFailure { e ->
                Timber.tag("GaiaOTAManager").w(e, "%s", "⚠️ tm.reconnect() 调用失败: ${e.message}")
            }

        delay(intervalMs)

        // Rechecking after the wait ends the loop as soon as the device appears, instead of after
        // another reconnect call.
        val d = tm.device
        if (d != null) {
            Timber.tag("GaiaOTAManager").d("✅ delay 后发现 device 已连接: addr=${d.bluetoothAddress}, elapsed=${System.currentTimeMillis() - startTs}ms，结束重连循环")
            break@loop
        }
    }

    val totalElapsed = System.currentTimeMillis() - startTs
    val deviceAfter = tm.device
    if (deviceAfter == null) {
        Timber.tag("GaiaOTAManager").w("⏰ 重连循环结束：仍未获取到 device，totalElapsed=${totalElapsed}ms, expectingReboot=$expectingReboot")
        if (expectingReboot) {
            expectingReboot = false
            onError("Reconnection timed out after reboot (elapsed=${totalElapsed}ms, attempts=$attemptCount)")
        }
    } else {
        Timber.tag("GaiaOTAManager").d("🎉 重连循环结束：device 已存在 addr=${deviceAfter.bluetoothAddress}, totalElapsed=${totalElapsed}ms, attempts=$attemptCount, expectingReboot=$expectingReboot")
    }
}
