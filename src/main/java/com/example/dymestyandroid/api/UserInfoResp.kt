/*
 * User profile payload in which only uid and email must be passed to the constructor.
 */
package com.example.dymestyandroid.api

/**
 * Gender defaults to 3, not zero, and personalConfigs defaults to an empty list.
 */
data class UserInfoResp(
    val uid: Int,
    val nickname: String? = null,
    val email: String,
    val gender: Int = 3,
    val country: String? = null,
    val occupation: String? = null,
    val profile: String? = null,
    val mobile: String? = null,
    val birthday: String? = null,
    val personalConfigs: List<UserPersonalConfigResp> = emptyList()
)
