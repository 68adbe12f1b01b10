/*
 * A Timber tree that turns each Android priority into a one-letter level, adds any throwable's
 * stack trace to the message and hands the line to BridgeDailyLog.
 */
package com.rennorio.blebridge.logging

import android.content.Context
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import timber.log.Timber

class BridgeDailyLogTree(private val appContext: Context) : Timber.Tree() {
  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    val level =
        when (priority) {
          // ASSERT shares E with ERROR, while INFO and any other priority fall through to I.
          Log.ASSERT, Log.ERROR -> "E"
          Log.WARN -> "W"
          Log.DEBUG -> "D"
          Log.VERBOSE -> "V"
          else -> "I"
        }
    // A null or blank tag becomes Bridge; other tags are cut to 64 characters.
    val logTag = tag?.take(64)?.ifBlank { null } ?: "Bridge"
    var msg = message
    if (t != null) {
      val sw = StringWriter(2048)
      PrintWriter(sw).use { pw -> t.printStackTrace(pw) }
      // When the message is blank, only the stack trace is logged.
      msg = if (msg.isBlank()) sw.toString() else "$msg\n$sw"
    }
    BridgeDailyLog.append(appContext, level, logTag, msg)
  }
}
