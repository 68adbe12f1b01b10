/*
 * Receives calls from the page's JavaScript. Log and layout messages go to Timber under the
 * SummaryMindMap tag. An export payload is handed to the current listener on the main looper,
 * because bridge methods run on the WebView's background thread.
 */
package com.example.dymestyandroid.ui.mindmap

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import timber.log.Timber

/**
 * JS → Android 入口。onLog / onLayout 走 [Timber] 输出日志；
 * onExport 在主线程把负载转给 [onExportListener]。
 */
class MindMapBridge {
    /**
     * The listener is set from app code and read on the JavaScript thread.
     */
    @Volatile
    var onExportListener: ((String) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onLog(message: String) {
        Timber.tag("SummaryMindMap").d(message)
    }

    @JavascriptInterface
    fun onLayout(payload: String) {
        Timber.tag("SummaryMindMap").d("layout: $payload")
    }

    @JavascriptInterface
    fun onExport(payload: String) {
        // The listener is read once, so the posted call uses the value seen now. If no listener is
        // set, the payload is dropped.
        val listener = onExportListener ?: return
        mainHandler.post { listener(payload) }
    }
}
