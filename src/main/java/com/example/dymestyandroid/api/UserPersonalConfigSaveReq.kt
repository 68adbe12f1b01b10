/*
 * Request that pairs a config module name with the JSON text to save for it.
 */
package com.example.dymestyandroid.api

data class UserPersonalConfigSaveReq(
    val configModule: String,
    val configJson: String
)
