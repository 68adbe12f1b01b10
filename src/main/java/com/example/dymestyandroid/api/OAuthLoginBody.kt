/*
 * Carries the email, device, version and type strings for an OAuth login.
 */
package com.example.dymestyandroid.api

data class OAuthLoginBody(
    val email: String,
    val device: String,
    val version: String,
    val type: String
)
