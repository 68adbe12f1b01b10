/*
 * Result of deleting a personal config, false unless the payload sets success.
 */
package com.example.dymestyandroid.api

data class UserPersonalConfigDeleteResp(
    val success: Boolean = false
)
