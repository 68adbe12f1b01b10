/*
 * Profile update request: userId and nickname required, other fields default to null.
 */
package com.example.dymestyandroid.api

data class UpdateUserInfoRequest(
    val userId: Int,
    val nickname: String,
    val gender: Int? = null,
    val birthday: String? = null,
    val country: String? = null,
    val occupation: String? = null,
)
