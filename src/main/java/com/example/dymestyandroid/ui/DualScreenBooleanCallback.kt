/*
 * Wraps the dual-screen boolean toggle as a Function1 object, passing each new value together with
 * the captured streamers, context and four states on to dualScreenToggleLambda.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class DualScreenBooleanCallback(
    private val streamers: Array<MicStreamer>,
    private val context: Context,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        dualScreenToggleLambda(streamers, context, state, state1, state2, state3, value)
    }
}
