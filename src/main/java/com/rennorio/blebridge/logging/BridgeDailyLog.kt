/*
 * Appends one timestamped line per call to a per-day file under the app's private files directory,
 * creating that day's folder when needed.
 */
package com.rennorio.blebridge.logging

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BridgeDailyLog {
  private const val ROOT = "rennorio_client_logs"
  private val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getDefault() }
  private val lineTsFmt =
      SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getDefault() }

  fun append(context: Context?, level: String, tag: String, message: String) {
    // A null context drops the line without writing anything.
    val app = context?.applicationContext ?: return
    val now = Date()
    // Each SimpleDateFormat is used only while locked on itself, because it keeps internal state
    // between format calls.
    val day = synchronized(dayFmt) { dayFmt.format(now) }
    val dir = File(app.filesDir, "$ROOT/$day")
    dir.mkdirs()
    val file = File(dir, "ble_bridge_$day.log")
    val ts = synchronized(lineTsFmt) { lineTsFmt.format(now) }
    // Messages are cut to 8000 characters before writing.
    val safe = message.take(8000)
    val line = "$ts $level/$tag: $safe\n"
    // Locking on the object keeps lines from different threads from interleaving, and any write
    // failure is silently dropped.
    synchronized(this) {
      try {
        file.appendText(line, Charsets.UTF_8)
      } catch (_: Throwable) {
      }
    }
  }
}
