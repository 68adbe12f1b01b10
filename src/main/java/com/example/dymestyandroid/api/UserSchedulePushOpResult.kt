/*
 * Holds the server's outcome for one pushed op, echoing clientSyncId and opType, with an optional
 * message and resulting schedule.
 */
package com.example.dymestyandroid.api

data class UserSchedulePushOpResult(
    val clientSyncId: String? = null,
    val opType: String? = null,
    val outcome: String? = null,
    val message: String? = null,
    val schedule: UserScheduleResp? = null,
)
