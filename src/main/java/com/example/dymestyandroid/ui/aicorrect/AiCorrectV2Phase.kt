/*
 * Lists the phases of AI correction, from idle through analysis and review to outcomes.
 */
package com.example.dymestyandroid.ui.aicorrect

enum class AiCorrectV2Phase {
    Idle,
    Setup,
    Analyzing,
    Review,
    EmptyNoChange,
    RecentResult,
    Incomplete,
    Failed,
    Stale,
    Success,
}
