/*
 * Logs a leave-page analytics event for the settings view when a Compose disposable effect is
 * disposed.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.analytics.ModuleAnalytics

/**
 * 离开页面记录器
 */
internal class LeavePageLogger(private val ctx: Context) : DisposableEffectResult {
    /**
     * Runs once for each disposal.
     */
    override fun dispose() {
        ModuleAnalytics.logApp(ctx, "leave_page", "SettingViewController")
    }
}
