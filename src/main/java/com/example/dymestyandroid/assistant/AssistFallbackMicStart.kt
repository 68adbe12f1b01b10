/*
 * Marks that a connecting phase was seen, then asks the view model to start once its session is
 * idle, passing the current glasses-connection value.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun startMicWhenIdle(
    vm: IntelligentAssistantVM,
    context: Context,
    sawConnecting: MutableState<Boolean>,
    glassesConnected: State<Boolean>
) {
    sawConnecting.value = true
    vm.startWhenSessionIdle(
        context,
        glassesConnected.value
    )
}
