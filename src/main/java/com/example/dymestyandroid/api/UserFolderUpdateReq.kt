/*
 * Gson request body carrying a folder code and name; it writes camelCase keys and reads either
 * spelling.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class UserFolderUpdateReq(
    @SerializedName(value = "groupCode",   alternate = ["group_code"])
    val groupCode: String,
    @SerializedName(value = "groupName",   alternate = ["group_name"])
    val groupName: String
)
