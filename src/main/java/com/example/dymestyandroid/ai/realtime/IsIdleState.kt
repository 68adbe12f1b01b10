/*
 * Reports whether a conversation state equals IDLE.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState

fun isIdleState(state: AIConvState): Boolean {
  return state == AIConvState.IDLE
}
