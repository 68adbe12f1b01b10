/*
 * Shorthand check for whether a conversation state is exactly IDLE.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState

internal val AIConvState.isIdle: Boolean get() = this == AIConvState.IDLE
