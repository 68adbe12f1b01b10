/*
 * Request body that names one personal-config module by its configModule string.
 */
package com.example.dymestyandroid.api

data class UserPersonalConfigModuleReq(
    val configModule: String
)
