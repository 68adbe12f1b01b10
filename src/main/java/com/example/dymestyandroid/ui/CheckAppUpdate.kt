/*
 * Runs the blocking update check for the given app version on the configured channel. There is no
 * try block, so any exception reaches the caller, and the call should not run on the main thread.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.update.AppUpdateChecker
import com.example.dymestyandroid.update.UpdateCheckResult

/**
 * 版本更新检查核心工具（阻塞式）
 * 只做检查，不做 UI，不吞异常（把异常暴露给调用方决定）。
 */
private fun checkAppUpdate(
    context: Context,
    currentAppVersion: String
): UpdateCheckResult? {
    return AppUpdateChecker.needUpdateBlocking(
        context = context,
        currentVersion = currentAppVersion,
        channel = ApiConfig.CHANNEL
    )
}
