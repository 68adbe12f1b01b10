/*
 * Stages of a voice schedule draft; decoding restores only ADDED or FAILED.
 */
package com.example.dymestyandroid.ai.realtime

enum class VoiceScheduleCreateStatus {
    PENDING,
    CREATING,
    ADDED,
    FAILED,
}
