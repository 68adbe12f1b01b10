package com.example.dymestyandroid.api

/**
 * 同步状态轻量探测请求。
 */
class UserScheduleSyncStateReq(
)
