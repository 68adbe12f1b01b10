/*
 * Kills this app's secondary processes as step four, keeping the main one.
 */
package com.example.dymestyandroid.ui

import android.content.Context

/**
 * 强制结束应用后台进程
 */
internal suspend fun killAppProcesses(context: Context) {
    try {
        val am = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A null process list skips the loop but still logs success.
        am.runningAppProcesses?.forEach { process ->
            if (process.processName.contains(context.packageName)) {
                // Skipping the exact package name spares the main process: "pkg:remote" is killed,
                // "pkg" is not.
                if (process.processName != context.packageName) {
                    timber.log.Timber.tag("FirmwareDialog").d("🔪 杀掉子进程: ${process.processName}")
                    android.os.Process.killProcess(process.pid)
                }
            }
        }
        timber.log.Timber.tag("FirmwareDialog").d("✅ [4/5] 后台进程已清理")
    } catch (e: Exception) {
        timber.log.Timber.tag("FirmwareDialog").e(e, "%s", "杀进程失败")
    }
}
