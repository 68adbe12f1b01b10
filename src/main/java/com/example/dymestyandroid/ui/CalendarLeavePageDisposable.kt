/*
 * Logs a calendar leave_page analytics event when the Compose effect that returned this result
 * leaves composition.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.analytics.ModuleAnalytics

class CalendarLeavePageDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        ModuleAnalytics.logCalendar(context, "leave_page")
    }
}
