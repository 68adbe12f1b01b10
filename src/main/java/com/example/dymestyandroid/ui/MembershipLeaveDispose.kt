/*
 * Logs a leave_page analytics event tagged PlanViewController when the owning Compose
 * DisposableEffect leaves composition or restarts.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.analytics.ModuleAnalytics

class MembershipLeaveDispose(
    private val ctx: Context
) : DisposableEffectResult {
    override fun dispose() {
        ModuleAnalytics.logApp(ctx, "leave_page", "PlanViewController")
    }
}
