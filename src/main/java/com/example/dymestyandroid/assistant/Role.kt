package com.example.dymestyandroid.assistant

/** 消息角色：用户 / AI。 */
enum class Role { User, Ai }
