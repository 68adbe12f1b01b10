package com.example.dymestyandroid

import android.os.Handler
import android.os.Looper
import androidx.navigation.NavHostController
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker

/**
 * Singleton to hold the NavController instance.
 */
object NavControllerHolder {
    var navController: NavHostController? = null
    
    /**
     * Check if the current back stack entry is the IntelligentAssistantScreen.
     * 
     * @return true if the current entry's route is the IntelligentAssistantScreen route, false otherwise
     */
    fun isIntelligentAssistantScreenOnBackStack(): Boolean {
        val nav = navController ?: return false
        val currentEntry = nav.currentBackStackEntry ?: return false
        val currentDestination = currentEntry.destination ?: return false
        val currentRoute = currentDestination.route ?: return false
        // Prefix match, so routes that carry arguments after the base name still count.
        return currentRoute.startsWith("intelligentAssistant")
    }

    /**
     * True if any entry in the back stack is the assistant route.
     */
    fun hasIntelligentAssistantInBackStack(): Boolean {
        val nav = navController ?: return false
        val stack = nav.currentBackStack.value
        return stack.any { entry ->
            val route = entry.destination.route ?: return@any false
            route.startsWith("intelligentAssistant")
        }
    }

    /**
     * Navigate to the bridge recording route when [BridgeRecordingOverlayTicker] reports an active session.
     *
     * @param retryDelayMs Second check after this delay if the first pass saw no active session.
     */
    fun navigateToBridgeRecordingIfActive(retryDelayMs: Long = 400L) {
        val nav = navController ?: return
        tryNavigate(nav)
        // No retry when the route is already showing or the first pass saw an active session.
        val alreadyOnRoute = nav.currentDestination?.route == "bridgeRecording"
        if (alreadyOnRoute) return
        if (BridgeRecordingOverlayTicker.isBridgeRecordingActive) return
        // The retry acts on the controller captured now, even if the holder changes before it
        // runs.
        Handler(Looper.getMainLooper()).postDelayed({
            tryNavigate(nav)
        }, retryDelayMs)
    }

    private fun tryNavigate(nav: NavHostController) {
        // Prevents pushing a duplicate bridge recording entry.
        if (nav.currentDestination?.route == "bridgeRecording") return
        if (!BridgeRecordingOverlayTicker.isBridgeRecordingActive) return
        nav.navigate("bridgeRecording")
    }
}
