/*
 * Kills this app's secondary processes, logging each kill; any exception is logged, not thrown.
 */
package com.example.dymestyandroid.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import timber.log.Timber

internal fun killBackgroundProcesses(context: Context) {
    // 步骤4: 强制停止所有后台进程
    try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = activityManager.runningAppProcesses
        // A null list kills nothing; a process named packageName plus ":ota" matches and is
        // killed, while the main process, named exactly packageName, is spared.
        runningProcesses?.forEach { processInfo ->
            if (processInfo.processName.contains(context.packageName) && 
                processInfo.processName != context.packageName) {
                Timber.tag("FirmwareDialog").d("🔪 杀掉子进程: ${processInfo.processName}")
                Process.killProcess(processInfo.pid)
            }
        }
        Timber.tag("FirmwareDialog").d("✅ [4/5] 后台进程已清理")
    } catch (e: Exception) {
        Timber.tag("FirmwareDialog").e(e, "杀进程失败")
    }
}
