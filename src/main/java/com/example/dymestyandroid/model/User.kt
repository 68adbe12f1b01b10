/*
 * Holds a user's profile; gender, birthday, country and occupation are mutable vars, while
 * personalConfigs defaults to empty and grantedRegistrationTrial7d to false.
 */
package com.example.dymestyandroid.model

import com.example.dymestyandroid.api.UserPersonalConfigResp

data class User(
    val id: Long,
    val status: Int,
    val nickname: String?,
    val email: String,
    var gender: Int,
    var birthday: String?,
    var country: String?,
    var occupation: String?,
    val profileCompleted: Int? = null,
    val personalConfigs: List<UserPersonalConfigResp> = emptyList(),
    val grantedRegistrationTrial7d: Boolean = false,
)
