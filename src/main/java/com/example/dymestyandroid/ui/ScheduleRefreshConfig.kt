package com.example.dymestyandroid.ui

/** 日程刷新选项 */
internal data class ScheduleRefreshConfig(
    val requestLocalSystemSync: Boolean = true,
    val cloudAddIfMissingOnly: Boolean = false,
    val emitLocalFirstSnapshot: Boolean = true,
    val updateDayList: Boolean = true,
    val pullUserScheduleFromCloud: Boolean = true,
    val useSyncApi: Boolean = true,
    val syncWindowStartMs: Long? = null,
    val syncWindowEndMs: Long? = null,
    val refreshMarkedDates: Boolean = false,
    val clearMarkedCache: Boolean = false,
)
