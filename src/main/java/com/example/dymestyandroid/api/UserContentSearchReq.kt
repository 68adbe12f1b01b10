/*
 * Content search request: module, search type and keyword are required, while the filters and
 * paging may stay null.
 */
package com.example.dymestyandroid.api

data class UserContentSearchReq(
    val module: String,
    val searchType: String,
    val keyword: String,
    val caseSensitive: Boolean? = null,
    val snippetRadius: Int? = null,
    val folderId: Long? = null,
    val pageNum: Int? = null,
    val pageSize: Int? = null,
)
