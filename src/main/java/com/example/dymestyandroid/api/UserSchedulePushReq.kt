/*
 * Bundles a list of schedule push ops under one requestId, and both fields may be null.
 */
package com.example.dymestyandroid.api

data class UserSchedulePushReq(
    val requestId: String? = null,
    val ops: List<UserSchedulePushOp>? = null,
)
