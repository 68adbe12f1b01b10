/*
 * Logs a leave_page analytics event tagged HomeViewController when the Compose effect returning
 * this result is disposed.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.analytics.ModuleAnalytics

// 数据分析：离开首页时上报 leave_page 事件
internal class LeavePageEffect(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        ModuleAnalytics.logApp(context, "leave_page", "HomeViewController")
    }
}
