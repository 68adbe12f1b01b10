/*
 * Android version record; text is optional and defaults to null.
 */
package com.example.dymestyandroid.update

data class AndroidVersionResponse(
    val id: Long,
    val url: String,
    val version: String,
    val text: String? = null
)
