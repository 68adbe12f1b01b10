package com.example.dymestyandroid.ui

/** 清單項目：title 與可省略的 subLine */
data class PlanRecordingItem(
    val title: String,
    val subLine: String? = null
)
