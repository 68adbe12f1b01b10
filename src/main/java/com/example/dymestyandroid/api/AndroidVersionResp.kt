/*
 * Android version record whose four fields are all nullable, so callers must null-check each.
 */
package com.example.dymestyandroid.api

data class AndroidVersionResp(
    val id: Long?,
    val url: String?,
    val version: String?,
    val text: String?
)
