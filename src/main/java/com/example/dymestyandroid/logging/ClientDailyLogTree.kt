/*
 * Copies each Timber record into ClientDailyLog. It maps the Android priority to a one-letter
 * level and appends the stack trace of any throwable to the message.
 */
package com.example.dymestyandroid.logging

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import timber.log.Timber

/**
 * 将 Timber 输出追加写入客户端日志（[ClientDailyLog]），包含级别、tag、message 与 throwable 堆栈。
 */
class ClientDailyLogTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val level = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            // ASSERT is logged as E, and unknown priorities as I.
            Log.ERROR, Log.ASSERT -> "E"
            else -> "I"
        }
        val safeTag = (tag ?: "App").take(64).ifBlank { "App" }
        val body = if (t != null) {
            // A blank message is replaced by the trace instead of coming before it on its own
            // line.
            StringWriter(4096).apply { PrintWriter(this).use { pw -> t.printStackTrace(pw) } }.toString().let { tr ->
                if (message.isBlank()) tr else "$message\n$tr"
            }
        } else {
            message
        }
        ClientDailyLog.append(null, level, safeTag, body)
    }
}
