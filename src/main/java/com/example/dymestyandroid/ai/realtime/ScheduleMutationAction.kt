/*
 * Names the two kinds of schedule change: editing and removal.
 */
package com.example.dymestyandroid.ai.realtime

enum class ScheduleMutationAction { UPDATE, DELETE }
