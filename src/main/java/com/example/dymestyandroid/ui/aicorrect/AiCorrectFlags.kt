package com.example.dymestyandroid.ui.aicorrect

/** 强制展示 AI 纠错失败预览的开关 */
const val FORCE_AI_CORRECT_FAILED_PREVIEW: Boolean = false

/** AI 智能纠错 V2 协议开关 */
const val AI_CORRECT_USE_V2_PROTOCOL: Boolean = true

/** 日志详情页 AI 智修主入口开关 */
const val RECORD_DETAIL_AI_CORRECT_ENTRY_VISIBLE: Boolean = false

/** 日志详情页“记录详情 AI 智修”模块入口开关 */
const val RECORD_DETAIL_AI_CORRECT_COACH_VISIBLE: Boolean = true
