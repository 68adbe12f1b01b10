package com.example.dymestyandroid.api

// 删除用户消息请求DTO
data class DeleteUserMessageReq(
    val id: Long? = null,
    val ids: List<Long>? = null
)
