/*
 * plant() installs the logcat tree and the daily-file tree once, then installs a default
 * uncaught-exception handler once. The handler logs the crash through Timber and writes its own
 * copy of the trace straight to the daily file in chunks. It then passes the exception to the
 * handler that was installed before, if there was one.
 */
package com.rennorio.blebridge.logging

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Plants Timber once, appends all log calls to app-private daily files, and logs uncaught exceptions.
 */
object BridgeTimberBootstrap {
  @Volatile private var planted = false
  private val uncaughtHookInstalled = AtomicBoolean(false)

  fun plant(context: Context) {
    val app = context.applicationContext
    if (!planted) {
      planted = true
      Timber.plant(Timber.DebugTree())
      Timber.plant(BridgeDailyLogTree(app))
    }
    // Called on every plant(), but the atomic flag makes repeat calls return early.
    installUncaughtExceptionLogger(app)
  }

  private fun installUncaughtExceptionLogger(app: Context) {
    if (!uncaughtHookInstalled.compareAndSet(false, true)) return
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
      try {
        Timber.tag("FATAL").e(throwable, "uncaught thread=%s id=%s", thread.name, thread.id)
      } catch (_: Throwable) {
      }
      try {
        val sw = StringWriter(16384)
        PrintWriter(sw).use { pw ->
          pw.append("thread=").append(thread.name).append(" id=").append(thread.id.toString()).append('\n')
          throwable.printStackTrace(pw)
        }
        val text = sw.toString()
        // Chunks of 7500 stay under BridgeDailyLog's 8000-character cut; a 16000-character trace
        // is written as three lines of 7500, 7500 and 1000.
        val chunk = 7500
        for (i in text.indices step chunk) {
          BridgeDailyLog.append(app, "E", "FATAL", text.substring(i, minOf(i + chunk, text.length)))
        }
      } catch (_: Throwable) {
      }
      previous?.uncaughtException(thread, throwable)
    }
  }
}
