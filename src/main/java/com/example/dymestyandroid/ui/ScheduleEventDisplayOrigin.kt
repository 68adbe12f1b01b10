package com.example.dymestyandroid.ui

/** 日程事件的显示来源：云端或本地 */
enum class ScheduleEventDisplayOrigin { CLOUD, LOCAL }
