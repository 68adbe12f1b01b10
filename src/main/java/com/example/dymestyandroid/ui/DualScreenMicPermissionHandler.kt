/*
 * Wraps the microphone-permission result in a Function1. It hands the captured streamers, Context
 * and state holders, plus the granted flag, to dualScreenContentOnMicPermissionResult, and it adds
 * no logic or state of its own.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DualScreenMicPermissionHandler (
    private val streamers: Array<MicStreamer>,
    private val context: Context,
    private val activeState: MutableState<FlowSide?>,
    private val errorState: MutableState<String?>,
    private val listeningState: MutableState<Boolean>,
    private val resultState: MutableState<String>,
):Function1<Boolean, Unit>{
        override fun invoke(micOn: Boolean): Unit {
            // Forwards the permission result to the screen's handler
            dualScreenContentOnMicPermissionResult(
                streamers,
                context,
                activeState,
                errorState,
                listeningState,
                resultState,
                micOn,
            )
        }
    }
