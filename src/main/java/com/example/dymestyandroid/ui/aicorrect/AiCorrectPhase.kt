/*
 * Names each state of the AI correction flow, idle through result.
 */
package com.example.dymestyandroid.ui.aicorrect

enum class AiCorrectPhase {
    /** 未开始分析 */
    Idle,
    /** 分析中 */
    Analyzing,
    /** 有候选可审查 */
    Review,
    EmptyNoChange,
    Incomplete,
    Failed,
    Success,
}
