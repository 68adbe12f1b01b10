package com.example.dymestyandroid.api

// 删除全部会话请求体
data class DeleteAllSessionsReq(val id: Long)
