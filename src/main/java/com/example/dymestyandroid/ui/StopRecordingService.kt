/*
 * Sends a stop request for the recording service as the first logged teardown step and never
 * rethrows.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent

/**
 * 停止录音服务
 */
internal suspend fun stopRecordingService(context: Context) {
    try {
        val serviceIntent = Intent(context, com.rennorio.blebridge.rec.RecordingService::class.java)
        context.stopService(serviceIntent)
        timber.log.Timber.tag("FirmwareDialog").d("✅ [1/5] 已发送停止服务请求")
    } catch (e: Exception) {
        // Errors are only logged, so the caller never sees an exception.
        timber.log.Timber.tag("FirmwareDialog").e(e, "%s", "停止服务失败")
    }
}
