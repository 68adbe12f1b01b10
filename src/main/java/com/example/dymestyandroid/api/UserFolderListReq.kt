/*
 * Paged request that lists folders, optionally filtered by group type and parent.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Without arguments, this asks for page 1 with 10 items per page, no groupType filter and parentId
 * 0. The snake_case alternates are used only when parsing.
 */
data class UserFolderListReq(
    @SerializedName(
        value = "pageNum",
        alternate = ["page_num"]
    )
    val pageNum: Int = 1,

    @SerializedName(
        value = "pageSize",
        alternate = ["page_size"]
    )

    val pageSize: Int = 10,

    @SerializedName(
        value = "groupType",
        alternate = ["group_type"]
    )
    val groupType : String? = null,

    @SerializedName(
        value = "parentId",
        alternate = ["parent_id"]
    )
    val parentId: Long = 0
)
