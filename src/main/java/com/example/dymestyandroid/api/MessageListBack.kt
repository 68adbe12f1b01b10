/*
 * Holds one page of chat messages with its totals, page position and first, last and empty flags.
 */
package com.example.dymestyandroid.api

data class MessageListBack(
    val content: List<MessageList>,
    val totalElements: Int,
    val totalPages: Int,
    val pageNumber: Int,
    val pageSize: Int,
    val first: Boolean,
    val last: Boolean,
    val empty: Boolean
)
