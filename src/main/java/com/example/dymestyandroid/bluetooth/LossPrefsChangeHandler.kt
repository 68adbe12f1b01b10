/*
 * Turns a LossPrefs settings update into milliseconds, stores it in the manager's ALERT_INTERVAL
 * and logs the new value.
 */
package com.example.dymestyandroid.bluetooth

import com.example.dymestyandroid.storage.LossPrefs
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * 监听防抖时长变化并更新 ALERT_INTERVAL。
 */
internal class LossPrefsChangeHandler(
    private val manager: BleManager
) {
    operator fun invoke(settings: LossPrefs.Settings) {
        // 非正数分钟按 1 分钟处理
        val interval = TimeUnit.MINUTES.toMillis(if (settings.minutes > 0) settings.minutes.toLong() else 1L)
        // Example: minutes 5 gives 300000 ms, while minutes 0 or -3 both give 60000 ms.
        manager.ALERT_INTERVAL = interval
        Timber.tag("BleManager").d("🎛️ 防抖间隔已更新为: ${settings.minutes}分钟（${interval}ms）")
    }
}
