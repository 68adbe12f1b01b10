/*
 * Schedule query over a start and end time, page 1 of 50 by default.
 */
package com.example.dymestyandroid.api

data class ScheduleListReq(
    val startTime: Long,
    val endTime: Long,
    val pageNum: Int? = 1,
    val pageSize: Int? = 50
)
