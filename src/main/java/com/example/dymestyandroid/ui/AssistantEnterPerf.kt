/*
 * Times the steps of opening the assistant screen. begin stamps a start time and a random
 * four-hex-digit trace id. Each mark then logs the time since begin and since the previous mark.
 * State lives in atomics shared by all callers. Marks made before any begin are dropped, and
 * markFirstLayout logs only once per begin.
 */
package com.example.dymestyandroid.ui

import android.os.SystemClock
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

object AssistantEnterPerf {
    const val TAG = "AssistantEnterPerf"

    private val clickElapsedMs = AtomicLong(0L)
    private val prev = AtomicLong(0L)
    private val traceId = AtomicReference("")
    private val firstLayoutLogged = AtomicBoolean(false)

    fun begin(reason: String) {
        val now = SystemClock.elapsedRealtime()
        val id = "%04x".format(Random.nextInt(0x10000))
        clickElapsedMs.set(now)
        prev.set(now)
        traceId.set(id)
        firstLayoutLogged.set(false)
        Timber.tag(TAG).i(
            "trace=$id stage=begin reason=$reason sinceClick=0ms sincePrev=0ms",
        )
    }

    fun mark(stage: String) {
        val clickAt = clickElapsedMs.get()
        if (clickAt == 0L) return
        val now = SystemClock.elapsedRealtime()
        val priorAt = prev.getAndSet(now)
        val id = traceId.get()
        val sinceClick = now - clickAt
        val sincePrev = now - priorAt
        Timber.tag(TAG).i("%s", "trace=$id stage=$stage sinceClick=${sinceClick}ms sincePrev=${sincePrev}ms")
    }

    fun markFirstLayout() {
        // compareAndSet lets only the first caller after begin through, and begin resets the flag.
        if (!firstLayoutLogged.compareAndSet(false, true)) return
        mark("screen_first_layout")
    }
}
