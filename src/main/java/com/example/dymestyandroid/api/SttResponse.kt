/*
 * Wraps a numeric code and optional message around an optional SttData payload.
 */
package com.example.dymestyandroid.api

data class SttResponse(
    val code: Int,
    val message: String?,
    val data: SttData?
)
