package com.example.dymestyandroid.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One main-thread ticker (once a second) shared by the session timers (translation, bridge
 * recording) that refresh their notification and floating timer strip. Each timer registers its
 * own callback; the ticker runs while at least one is registered.
 */
internal object SessionOverlayTickSupport {
    private const val TICK_MS = 1_000L

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = CopyOnWriteArraySet<() -> Unit>()
    @Volatile
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (callbacks.isEmpty()) {
                running = false
                return
            }
            callbacks.forEach { cb -> runCatching { cb() } }
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** Registers [callback] and runs it at once, then every second. */
    fun start(context: Context, callback: () -> Unit) {
        callbacks.add(callback)
        handler.post { runCatching { callback() } }
        if (!running) {
            running = true
            handler.postDelayed(tick, TICK_MS)
        }
    }

    /** Unregisters [callback]; the ticker stops with the last one. */
    fun stop(context: Context, callback: () -> Unit) {
        callbacks.remove(callback)
        if (callbacks.isEmpty()) {
            handler.removeCallbacks(tick)
            running = false
        }
    }
}
