/*
 * Bundles a uid, platform and token with app, OS and device details.
 */
package com.example.dymestyandroid.api

data class PushRegisterReq(
    val uid: Long,
    val platform: String,
    val token: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String
)
