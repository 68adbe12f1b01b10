/*
 * Sets up a WebView that hosts the bundled mind-map page and drives it by evaluating JavaScript
 * against the page's global SummaryMindMap object. Callers run configure first, which sets up
 * settings and the JS bridge, then loadHostPage. Once onReady fires they call render or
 * renderAfterLayout, and later fitToView or exportPng. Mind-map data goes from Gson JSON to UTF-8
 * base64 and is passed as a single-quoted JS string argument.
 */
package com.example.dymestyandroid.ui.mindmap

import android.annotation.SuppressLint
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.dymestyandroid.api.SummaryMindMap
import com.google.gson.Gson

/**
 * 配置内置脑图 WebView 并注入 render / fitToView 脚本。
 */
object SummaryMindMapWebViewController {

    private const val ASSET_URL = "file:///android_asset/mindmap/summary-mind-map.html"
    private val gson = Gson()

    @SuppressLint("SetJavaScriptEnabled")
    fun configure(webView: WebView, bridge: MindMapBridge = MindMapBridge(), interactive: Boolean) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The asset page is loaded fresh each time rather than from the WebView cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Together with loadWithOverviewMode, the page is laid out to fit the view's width.
            useWideViewPort = true
            loadWithOverviewMode = true
            setBuiltInZoomControls(false)
            displayZoomControls = false
            setSupportZoom(false)
        }
        webView.setBackgroundColor(android.graphics.Color.WHITE)
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // The bridge's annotated methods become window.MindMapBridge in the page; this must happen
        // before loadUrl so that the loaded page can see it.
        webView.addJavascriptInterface(bridge, "MindMapBridge")
        // A non-interactive view takes no clicks or focus, so touches fall through to its parent.
        if (!interactive) {
            webView.isClickable = false
            webView.isFocusable = false
            webView.isFocusableInTouchMode = false
        } else {
            webView.isClickable = true
            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
        }
    }

    fun loadHostPage(webView: WebView, onReady: () -> Unit) {
        // This replaces any existing client, and onReady runs after every finished page load,
        // including reloads.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                onReady()
            }
        }
        webView.loadUrl(ASSET_URL)
    }

    fun render(webView: WebView, mindMap: SummaryMindMap, mode: String) {
        val json = gson.toJson(mindMap)
        // NO_WRAP keeps newlines out of the JS literal, and base64 has no quote or backslash
        // characters, so the JSON needs no escaping.
        val base64 = Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val js =
            "SummaryMindMap.render('${escapeJs(base64)}','${escapeJs(mode)}');"
        webView.evaluateJavascript(js, null)
    }

    fun fitToView(webView: WebView) {
        // The guard keeps an early call, before the page defines SummaryMindMap, from raising a
        // script error.
        webView.evaluateJavascript(
            "if(window.SummaryMindMap&&SummaryMindMap.fitToView){SummaryMindMap.fitToView(0);}",
            null,
        )
    }

    /** 触发网页导出 PNG。 */
    fun exportPng(webView: WebView, scale: Int = 2) {
        // scale is inserted as a plain integer, so the default yields exportPNG(2).
        webView.evaluateJavascript(
            "if(window.SummaryMindMap&&SummaryMindMap.exportPNG){SummaryMindMap.exportPNG($scale);}",
            null,
        )
    }

    fun renderAfterLayout(webView: WebView, mindMap: SummaryMindMap, mode: String) {
        // Posting defers rendering until queued layout has run, so the page sees the WebView's
        // real size. fitToView is posted once more so that it runs after render.
        webView.post {
            render(webView, mindMap, mode)
            if (mode == "full") {
                webView.post { fitToView(webView) }
            }
        }
    }

    /**
     * Backslashes are escaped first so that the ones added for quotes are not doubled, for example
     * it's becomes it\'s.
     */
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")
}
