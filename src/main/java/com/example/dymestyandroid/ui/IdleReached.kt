/*
 * Reports whether the conversation state equals IDLE, as a suspend check.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ai.AIConvState

internal suspend fun idleReached(convState: AIConvState): Boolean = convState == AIConvState.IDLE
