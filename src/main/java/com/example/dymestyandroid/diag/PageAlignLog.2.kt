package com.example.dymestyandroid.diag

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun TrackPageEnterLeave(
    context: Context,
    module: String,
    page: String
) {
    // A key change logs leave for the old pair before entering the new one.
    DisposableEffect(module, page) {
        PageAlignLog.enter(context, module, page)
        onDispose { PageAlignLog.leave(context, module, page) }
    }
}
