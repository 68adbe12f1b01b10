/*
 * Counts getUserRecordTime requests: onRequestStart raises the total and in-flight counts and logs
 * both; onRequestEnd lowers in-flight, so calls should pair.
 */
package com.example.dymestyandroid.api

import java.util.concurrent.atomic.AtomicLong

import timber.log.Timber

/**
 * 统计 getUserRecordTime 的调用次数（线程安全），并可在 Logcat 过滤 [TAG] 观察。
 */
object GetUserRecordTimeCallCounter {
    private const val TAG = "GetUserRecordTimeCounter"

    private val totalCalls = AtomicLong(0)
    private val inFlight = AtomicLong(0)

    /** 每次发起请求前调用，逻辑 id 从 1 开始 */
    fun onRequestStart(): Long {
        // Total never decreases, so returned ids stay unique.
        val id = totalCalls.incrementAndGet()
        val current = inFlight.incrementAndGet()
        Timber.tag(TAG).d(
            "%s",
            "getUserRecordTime 调用计数 total=$id inFlight=$current thread=${Thread.currentThread().name}"
        )
        return id
    }

    /** 请求结束时调用，in-flight 计数减一且不低于 0 */
    fun onRequestEnd() {
        // Clamping at zero keeps an unmatched end from driving the count negative.
        inFlight.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    fun totalCount(): Long = totalCalls.get()

    fun inFlightCount(): Long = inFlight.get()
}
