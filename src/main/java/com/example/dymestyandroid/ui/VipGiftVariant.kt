package com.example.dymestyandroid.ui

/** 注册 +7 天 / 绑定 +30 天 */
enum class VipGiftVariant { Register7d, Bind30d }
