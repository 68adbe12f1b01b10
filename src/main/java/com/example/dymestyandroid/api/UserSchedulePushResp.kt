/*
 * Push response carrying per-op results plus the server's protocolVersion and capabilities, all
 * nullable.
 */
package com.example.dymestyandroid.api

data class UserSchedulePushResp(
    val protocolVersion: Int? = null,
    val capabilities: List<String>? = null,
    val results: List<UserSchedulePushOpResult>? = null,
)
