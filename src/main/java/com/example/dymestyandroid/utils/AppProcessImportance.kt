/*
 * Asks ActivityManager whether the process named after the package is in the foreground or
 * visible.
 */
package com.example.dymestyandroid.utils

import android.app.ActivityManager
import android.content.Context

/**
 * 主进程是否在前台或可见（部分遮挡时仍为 VISIBLE）。
 */
fun Context.isMainProcessForegroundOrVisible(): Boolean {
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val pkg = packageName
    // A null process list counts as not visible.
    val processes = am.runningAppProcesses ?: return false
    for (p in processes) {
        if (p.processName != pkg) continue
        return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
    // Also reached when no process has the package's name.
    return false
}
