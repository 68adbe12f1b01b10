/*
 * Reports whether a conversation state is exactly the idle value.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState

internal fun isIdleState(state: AIConvState): Boolean = state == AIConvState.IDLE
