/*
 * Every field of this latest-firmware record is nullable, requiring null checks.
 */
package com.example.dymestyandroid.api

data class FirmwareLatestResp(
    val id: Long?,
    val major: Int?,
    val minor: Int?,
    val version: String?,
    val text: String?,
    val create_time: Long?,
    val download_url: String?
)
