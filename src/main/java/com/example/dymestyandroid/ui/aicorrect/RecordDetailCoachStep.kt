/*
 * Names the stages of a coach flow on the record detail screen.
 */
package com.example.dymestyandroid.ui.aicorrect

enum class RecordDetailCoachStep {
    Edit,
    AiCorrect,
    TopicDirectory
}
