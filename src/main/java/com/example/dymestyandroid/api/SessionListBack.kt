/*
 * One page of SessionList entries, with paging counts and first, last and empty flags.
 */
package com.example.dymestyandroid.api

data class SessionListBack(
    val content:List<SessionList>,
    val totalElements:Int,
    val totalPages:Int,
    val pageNumber:Int,
    val pageSize:Int,
    val first:Boolean,
    val last:Boolean,
    val empty:Boolean
)
