/*
 * Keeps an application context once install is called. flushAll then resends the persisted event
 * queue and the device-status snapshot queue, in that order, but only when a non-blank token
 * exists.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import com.example.dymestyandroid.api.TokenManager
import timber.log.Timber

/**
 * 应用前台 / 登录后统一补发持久化队列。
 */
object AnalyticsPendingFlush {

    private const val TAG = "AnalyticsPendingFlush"

    @Volatile
    private var appContext: Context? = null

    fun install(context: Context) {
        // Before install, flushAll returns without doing anything or logging.
        appContext = context.applicationContext
    }

    /**
     * 依次补发各类已落盘但尚未成功上报的队列（事件 / 设备状态快照）。
     * 无 token 时跳过，仅打日志。
     */
    fun flushAll(reason: String = "manual") {
        val ctx = appContext ?: return
        if (TokenManager.getToken().isNullOrBlank()) {
            Timber.tag(TAG).d("flushAll skipped reason=$reason (no token)")
            return
        }
        Timber.tag(TAG).i("flushAll reason=$reason")
        EventLogger.flushPending(ctx)
        DeviceStatusLogReporter.flushPending(ctx)
    }
}
