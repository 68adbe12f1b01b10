/*
 * One page of content search hits plus paging metadata; every field is nullable, so absent values
 * arrive as null.
 */
package com.example.dymestyandroid.api

data class UserContentSearchPageResp(
    val content: List<UserContentSearchHitItemResp>? = null,
    val totalElements: Long? = null,
    val totalPages: Long? = null,
    val pageNumber: Long? = null,
    val pageSize: Long? = null,
    val first: Boolean? = null,
    val last: Boolean? = null,
    val empty: Boolean? = null,
)
