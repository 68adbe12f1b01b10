/*
 * Collects BLE stall diagnostics through Timber under one tag, while keeping high-rate events from
 * flooding the log. The throttled log methods share lastLogAt through shouldLog, so each key is
 * emitted at most once every 3 s. bumpCounter keeps a count and a window start per key, logs one
 * summary once a window reaches 5 s, then resets both. measure times a block and warns when it
 * takes 16 ms or more. All times come from elapsedRealtime, and the maps are concurrent, so any
 * thread may call in.
 */
package com.rennorio.blebridge.debug

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import timber.log.Timber

/**
 * BLE 阻塞排查工具：高频率事件只做聚合统计，避免刷屏。
 * 用法:
 *   BleStallDbg.logScanRisk("startScan", ...)
 *   BleStallDbg.bumpCounter("onCharacteristicChanged")
 *   BleStallDbg.wThrottled("rssi_busy", "rssiReadBusy=true")
 */
object BleStallDbg {
    const val TAG = "BleStallDbg"
    private const val THROTTLE_MS = 3_000L
    private const val TICK_MS = 5_000L
    @PublishedApi internal const val SLOW_MS = 16L

    /**
     * Last emit time per key; dThrottled and wThrottled both read it, so a key used with both
     * levels shares one 3 s budget.
     */
    private val lastLogAt = ConcurrentHashMap<String, Long>()
    private val counters = ConcurrentHashMap<String, AtomicInteger>()
    private val counterWindowStart = ConcurrentHashMap<String, Long>()

    fun w(where: String, msg: String) {
        Timber.tag(TAG).w("[$where] $msg")
    }

    fun d(where: String, msg: String) {
        Timber.tag(TAG).d("[$where] $msg")
    }

    fun dThrottled(key: String, msg: String) {
        if (!shouldLog(key, THROTTLE_MS)) return
        Timber.tag(TAG).d("[$key] $msg")
    }

    fun wThrottled(key: String, msg: String) {
        if (!shouldLog(key, THROTTLE_MS)) return
        Timber.tag(TAG).w("[$key] $msg")
    }

    fun bumpCounter(key: String, detail: String = "") {
        // The count rises before the window check, and the window opens on the first bump, so the
        // first bump never logs by itself.
        val count = counters.getOrPut(key) { AtomicInteger(0) }.incrementAndGet()
        val start = counterWindowStart.getOrPut(key) { SystemClock.elapsedRealtime() }
        val elapsed = SystemClock.elapsedRealtime() - start
        // Example: bumps at 0, 2000 and 5100 ms; only the third passes and logs count=3/5100ms.
        if (elapsed < TICK_MS) return
        Timber.tag(TAG).d("[$key] count=$count/${elapsed}ms $detail thread=${Thread.currentThread().name}")
        // Resetting the count and restarting the window makes the next summary cover only later
        // bumps.
        counters[key]?.set(0)
        counterWindowStart[key] = SystemClock.elapsedRealtime()
    }

    /**
     * The finally block logs the slow case even when the block throws, and the exception still
     * propagates to the caller.
     */
    inline fun <T> measure(where: String, op: String, block: () -> T): T {
        val start = SystemClock.elapsedRealtime()
        val thread = Thread.currentThread().name
        try {
            return block()
        } finally {
            val cost = SystemClock.elapsedRealtime() - start
            if (cost >= SLOW_MS) {
                Timber.tag(TAG).w("[$where] SLOW ${cost}ms op=$op thread=$thread")
            }
        }
    }

    fun states(jk: Boolean, bridgeGatt: Boolean, spBle: Boolean): String =
        "jk=$jk bridgeGatt=$bridgeGatt sp=$spBle thread=${Thread.currentThread().name}"

    fun logScanRisk(where: String, jk: Boolean, bridgeGatt: Boolean, spBle: Boolean, scanning: Boolean) {
        // An unthrottled warning fires when any of the three links is up while scanning. A
        // throttled one fires when only SP is connected, whether or not a scan is running.
        if (scanning && (jk || bridgeGatt || spBle)) {
            w("scan_risk", "$where: 已连接仍扫描 ${states(jk, bridgeGatt, spBle)} scanning=$scanning")
        } else if (!jk && !bridgeGatt && spBle) {
            wThrottled("scan_risk", "$where: SP已连但 isDeviceConnected=false，即将扫描/连")
        }
    }

    fun logBridgeTick(
        gattConnected: Boolean,
        cacheConnected: Boolean,
        polling: Boolean,
        bleConnecting: Boolean,
        rssiBusy: Boolean,
        classicUp: Boolean,
    ) {
        dThrottled(
            "bridge_tick",
            "gatt=$gattConnected cache=$cacheConnected poll=$polling connecting=$bleConnecting " +
                "rssiBusy=$rssiBusy classic=$classicUp thread=${Thread.currentThread().name}",
        )
    }

    private fun shouldLog(key: String, intervalMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A missing key counts as time 0, so a key's first call passes once uptime exceeds the
        // interval.
        val last = lastLogAt[key] ?: 0L
        if (now - last < intervalMs) return false
        lastLogAt[key] = now
        return true
    }
}
