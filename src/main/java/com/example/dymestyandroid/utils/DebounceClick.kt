/*
 * Runs an action for a key only when more than the interval has passed since that key last ran.
 * The last time for each key is kept in a shared map.
 */
package com.example.dymestyandroid.utils

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope

/**
 * 防抖点击工具类
 * 用于避免短时间内重复触发事件
 */
object DebounceClick {
    private const val DEFAULT_INTERVAL = 1500L // 默认间隔1500ms
    val clickTimeMap = ConcurrentHashMap<String, Long>()
    fun handle(
        key: String,
        interval: Long = DEFAULT_INTERVAL,
        scope: CoroutineScope,
        action: () -> Unit
    ) {
        val now = System.currentTimeMillis()
        val last = clickTimeMap[key] ?: 0L
        // An unseen key counts as 0, so its first call always runs.
        if (now - last > interval) {
            action()
            clickTimeMap[key] = now
        }
    }
}
