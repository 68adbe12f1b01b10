/*
 * Holds a module's config as a JSON string; both timestamps may be absent and default to null.
 */
package com.example.dymestyandroid.api

data class UserPersonalConfigResp(
    val configModule: String,
    val configJson: String,
    val createTime: String? = null,
    val updateTime: String? = null
)
