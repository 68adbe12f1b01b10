/*
 * Request body for pulling schedule changes; the time range can be sent in snake_case or camelCase
 * fields.
 */
package com.example.dymestyandroid.api

/** 拉取变更集请求体。 */
data class UserScheduleSyncReq(
    val sinceVersion: Long = 0L,
    val snapshotVersion: Long? = null,
    val limit: Int? = 200,
    val start_time: Long? = null,
    val end_time: Long? = null,
    val startTime: Long? = null,
    val endTime: Long? = null
) {
    companion object {
        /**
         * Defaults: version 0, limit 200, no snapshot or time range.
         */
        val Empty = UserScheduleSyncReq()
    }
}
