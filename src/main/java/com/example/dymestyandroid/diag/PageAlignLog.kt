/*
 * Logs page enter and leave events, writing each both to AlignDiag's page channel and to
 * EventLogger with result 1. TrackPageEnterLeave ties this pair to a composable's time in
 * composition.
 */
package com.example.dymestyandroid.diag

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.logging.AlignDiag

object PageAlignLog {
    fun enter(context: Context, module: String, page: String) {
        AlignDiag.page("event=enter_page module=$module page=$page")
        EventLogger.log(
            context,
            module = module,
            action = AnalyticsActions.Page.enter(page),
            page = page,
            result = 1,
        )
    }

    fun leave(context: Context, module: String, page: String) {
        AlignDiag.page("event=leave_page module=$module page=$page")
        EventLogger.log(
            context,
            module = module,
            action = AnalyticsActions.Page.leave(page),
            page = page,
            result = 1,
        )
    }
}

@Composable
fun TrackPageEnterLeave(
    context: Context,
    module: String,
    page: String
) {
    // module and page are the effect keys: when either changes, onDispose logs leave for the old
    // pair before enter runs for the new one. Leaving composition logs leave, and a changed
    // context alone does not re-run the effect.
    DisposableEffect(module, page) {
        PageAlignLog.enter(context, module, page)
        onDispose { PageAlignLog.leave(context, module, page) }
    }
}
