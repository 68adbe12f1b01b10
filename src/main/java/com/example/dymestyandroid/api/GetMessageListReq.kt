/*
 * Message-list request; sessionId is required, paging fields default to null.
 */
package com.example.dymestyandroid.api

data class GetMessageListReq(
    val pageNum: Int? = null,
    val pageSize: Int? = null,
    val sessionId: String
)
