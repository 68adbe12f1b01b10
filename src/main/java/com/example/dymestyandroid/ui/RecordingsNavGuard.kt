/*
 * A single process-wide flag lets one guarded recordings navigation proceed until leave() resets
 * it.
 */
package com.example.dymestyandroid.ui

import java.util.concurrent.atomic.AtomicBoolean

object RecordingsNavGuard {
    private val inFlight = AtomicBoolean(false)

    fun enter(): Boolean = inFlight.compareAndSet(false, true)

    fun leave() {
        inFlight.set(false)
    }
}
