/*
 * Gson request body naming the folder to remove by its code.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class UserFolderRemoveReq(
    @SerializedName(value = "groupCode",   alternate = ["group_code"])
    val groupCode: String
)
