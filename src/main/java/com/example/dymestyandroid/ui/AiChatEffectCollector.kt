/*
 * Turns each AiChatEffect from a flow into a one-off UI action: either navigating to a chat
 * session through the NavHostController or launching the runtime location permission request.
 * Effects are handled one at a time, in the order they are emitted.
 */
package com.example.dymestyandroid.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.viewmodel.AiChatEffect
import kotlinx.coroutines.flow.FlowCollector

/**
 * 会话与定位副作用收集器。
 */
internal class AiChatEffectCollector(
    private val navController: NavHostController,
    private val locationPermissionLauncher:
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : FlowCollector<AiChatEffect> {
    override suspend fun emit(value: AiChatEffect) {
        when (value) {
            is AiChatEffect.NavigateToSession -> {
                // The current destination id is read before navigating. Popping it inclusively
                // means the new session replaces the current screen rather than stacking on top of
                // it.
                val popUpToId = navController.currentBackStackEntry?.destination?.id
                val route = buildAiChatRoute(
                    sessionId = value.sessionId,
                    businessId = value.businessId,
                    chatType = value.chatType,
                )
                if (popUpToId != null) {
                    navController.navigate(route) {
                        popUpTo(popUpToId) { inclusive = true }
                    }
                } else {
                    // With no current entry there is nothing to pop, so this is a plain navigate.
                    navController.navigate(route)
                }
            }

            AiChatEffect.RequestLocationPermission -> {
                locationPermissionLauncher.launch(locationRuntimePermissionsArray())
            }

            AiChatEffect.OpenRecordingDetail -> navController.navigateHomeAtRecordingTab()
        }
    }
}
