package com.example.dymestyandroid.ui

// 个人资料表单快照
data class ProfileFormSnapshot(
    val nickname: String,
    val gender: Int,
    val dob: String?,
    val country: String,
    val occupation: String
)
