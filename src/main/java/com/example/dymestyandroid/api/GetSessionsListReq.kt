/*
 * Session-list request; all four fields are optional, defaulting to null.
 */
package com.example.dymestyandroid.api

data class GetSessionsListReq(
    val pageNum: Int? = null,
    val pageSize: Int? = null,
    val chatType: String? = null,
    val id: Long? = null
)
