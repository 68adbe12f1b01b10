/*
 * Shows an http/https page in a Compose screen through a single WebView and handles back presses,
 * page titles, fullscreen video and cookie clearing around it. The composable holds shared state:
 * the WebView reference, the fullscreen custom view with its callback, and the shown title. The
 * WebChromeClient writes that state, and the back handler, dispose hooks and fullscreen Dialog
 * read it. For URLs that SupportPageCache.isSupportHost accepts, the WebView uses default caching,
 * a marked User-Agent and a hardware layer. Their GET/HEAD requests go to
 * SupportPageCache.intercept, and each finished page gets a style injection plus a background
 * fetch and link prefetch. When such a page is requested offline and no main-document cache
 * exists, a text notice is shown instead of any WebView.
 */
package com.example.dymestyandroid.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController

import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.startActivitySafely
import com.example.dymestyandroid.support.SupportPageCache
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.utils.NetworkUtils

import org.json.JSONArray
import org.json.JSONTokener

import timber.log.Timber

/**
 * Tag shared by every Timber log line in this file.
 */
private const val TAG = "WebViewScreen"

/**
 * WebView 内应用标识：追加到 support 页 WebView 的 User-Agent 末尾。
 */
private const val APP_WEBVIEW_UA_MARK = "RennorioApp/AndroidWebView"

/**
 * FAQ 等 support 页：注入 hero-lite 样式；页面中已存在同 id 的 style 时不重复写入。
 */
private fun injectFaqHeroCompatIfNeeded(view: WebView?, url: String?) {
    // Called from onPageFinished, where the view parameter is nullable.
    if (view == null) return
    // Pages whose host fails the support check are left unstyled.
    if (!SupportPageCache.isSupportHost(url)) return
    // The rules are joined into one line because they are spliced into a single-quoted JavaScript
    // string literal, where a raw newline is a syntax error. For the same reason the CSS must not
    // contain a single quote.
    val heroLiteCss = (
        ".hero { min-height: 200px !important; height: 240px !important; }\n" +
            ".hero-flow { filter: none !important; inset: -10% !important; }\n" +
            ".hero-flow::after { mix-blend-mode: normal !important; opacity: 0.85 !important; }\n" +
            ".hero-grain { display: none !important; }\n" +
            ".hero-flow, .hero-flow::after { animation: none !important; }"
        ).replace("\n", " ")
    // The hero-lite class is added to the root element on every call. The id check means repeated
    // onPageFinished calls on the same document append only one style element. Any script error is
    // swallowed inside the try.
    val js = """
        (function(){
          try {
            document.documentElement.classList.add('hero-lite');
            var id = 'rennorio-faq-hero-compat';
            if (document.getElementById(id)) return;
            var s = document.createElement('style');
            s.id = id;
            s.textContent = '$heroLiteCss';
            document.head.appendChild(s);
          } catch (e) {}
        })();
    """.trimIndent()
    // The null result callback makes this fire-and-forget; nothing waits for the script to finish.
    view.evaluateJavascript(js, null)
    Timber.tag(TAG).d("injectFaqHeroCompatIfNeeded: injected hero-lite styles for $url")
}

/**
 * 解析 [WebView.evaluateJavascript] 返回的数组 JSON（常为带引号的 JSON 字符串字面量）。
 */
private fun decodeJsJsonArray(result: String?): List<String> {
    // evaluateJavascript reports undefined or null script results as the four-character text null,
    // which is treated like a missing result.
    if (result.isNullOrBlank() || result == "null") return emptyList()
    return try {
        // The link script returns JSON.stringify(out), a string, so WebView hands it back
        // JSON-encoded a second time. For example, ["a"] arrives as "[\"a\"]": the first nextValue
        // yields a String, which is then parsed as an array. A bare array is accepted too.
        when (val outer = JSONTokener(result).nextValue()) {
            is JSONArray -> List(outer.length()) { outer.optString(it) }.filter { it.isNotBlank() }
            is String -> {
                val inner = JSONArray(outer)
                // Blank entries are dropped, so an array of only empty strings yields an empty
                // list.
                List(inner.length()) { inner.optString(it) }.filter { it.isNotBlank() }
            }
            else -> emptyList()
        }
    } catch (t: Throwable) {
        // Malformed input gives an empty list rather than an exception, so the caller still
        // schedules a prefetch, just with no links.
        emptyList()
    }
}

/**
 * 在 [finishedUrl] 已加载完成后：对 support 页调度后台拉取当前页；
 * 并从 DOM 中收集最多 24 个 `<a href>`，交给 [SupportPageCache.schedulePrefetchLinks] 预拉取。
 */
private fun prefetchSupportChildLinksFromPage(view: WebView?, finishedUrl: String?) {
    if (view == null) return
    if (finishedUrl.isNullOrBlank()) return
    if (!SupportPageCache.isSupportHost(finishedUrl)) return
    // The application context is used for the scheduled work so that it does not hold the
    // WebView's own context.
    val context = view.context.applicationContext
    // The finished page itself is queued in its normalized form, the same form the screen loads
    // and keys the WebView on.
    SupportPageCache.scheduleBackgroundFetch(context, SupportPageCache.normalizeSupportPageUrl(finishedUrl))
    // Reading a.href gives the browser-resolved absolute URL, so relative links arrive absolute.
    // The cap of 24 counts only non-empty hrefs in document order, and duplicates are kept.
    val collectChildHrefsJs = """
        (function(){
          try {
            var out = [];
            var links = document.querySelectorAll('a[href]');
            for (var i = 0; i < links.length && out.length < 24; i++) {
              var h = links[i].href;
              if (h) out.push(h);
            }
            return JSON.stringify(out);
          } catch (e) { return '[]'; }
        })();
    """.trimIndent()
    // The callback runs after the script completes. The decoded list is passed on without any host
    // filtering here.
    view.evaluateJavascript(collectChildHrefsJs) { raw ->
        val hrefs = decodeJsJsonArray(raw)
        SupportPageCache.schedulePrefetchLinks(context, hrefs)
        Timber.tag(TAG).d(
            "prefetchSupportChildLinks: scheduled up to ${hrefs.size} links from $finishedUrl",
        )
    }
}

/**
 * WebView 内置页面（用于打开 http/https 链接）。
 *
 * 体验目标（尽量贴近浏览器）：
 * - 返回：先退出全屏 -> 优先 WebView 历史栈 -> 回退应用历史栈
 * - 全屏视频：本页内全屏覆盖（仍保留系统返回退出）
 *
 * 说明：
 * - Cookie：切换到新的 URL 时（非首次进入）清空 WebView 的 Cookie。
 * - JavaScript：开启以支持常见 H5 动画/交互。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    navController: NavHostController,
    title: String,
    url: String,
) {
    // Used to check connectivity when deciding whether to show the offline notice.
    val context = LocalContext.current
    // Set by the AndroidView update block and cleared on release only when it still points at the
    // released instance. onBack reads it to reach the WebView history.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Keyed on url, so a new URL starts again from the entry title.
    val pageTitle = remember(url) { mutableStateOf(title) }

    // 全屏视频：WebView 通过 onShowCustomView 拿到全屏 View 后，交给 Dialog 整页覆盖。
    val customView = remember { mutableStateOf<View?>(null) }
    // Kept beside customView so exitFullscreen can tell the WebView that fullscreen ended. Both
    // are always cleared together.
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }

    // A received page title replaces the entry title only when the entry title is non-blank. For
    // example, entry "Help" with page title "FAQ" shows FAQ, while entry "" with page title "FAQ"
    // stays blank.
    val handleReceivedTitle = remember(title, pageTitle) {
        { receivedTitle: String? ->
            if (title.isNotBlank() && !receivedTitle.isNullOrBlank()) {
                pageTitle.value = receivedTitle
            }
        }
    }
    // WebView 只创建一次，通过 State 始终调用最新的回调
    val onReceivedPageTitle = rememberUpdatedState(handleReceivedTitle)

    // Detaches the view and clears the state before calling onCustomViewHidden. If that callback
    // makes the WebView fire onHideCustomView, the nested call stops at the null check. Calling it
    // while not fullscreen does nothing.
    fun exitFullscreen() {
        val view = customView.value ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        customView.value = null
        customViewCallback.value?.onCustomViewHidden()
        customViewCallback.value = null
        Timber.tag(TAG).d("exitFullscreen")
    }

    // Order of back handling: leave fullscreen first, then go back in WebView history, and only
    // then leave the screen.
    fun onBack() {
        if (customView.value != null) {
            exitFullscreen()
            return
        }
        val wv = webViewRef.value
        if (wv?.canGoBack() == true) {
            wv.goBack()
            return
        }
        // Reached only when not fullscreen and the WebView has no history, or has not been created
        // yet, as in the offline case.
        navController.popBackStack()
    }

    // 若入口携带的标题发生变化，及时同步
    LaunchedEffect(title, url) {
        // Re-runs when either key changes, so a new entry title overwrites any title the previous
        // page reported.
        pageTitle.value = title
    }

    // Cookie 隔离：URL 变化时（已有上一个 URL）清空
    val lastUrl = remember { mutableStateOf<String?>(null) }
    // On the first run lastUrl is null, so nothing is cleared. For example, opening A and then
    // switching to B clears cookies on B, while recomposing with A again does not re-run the
    // effect.
    LaunchedEffect(url) {
        if (url != lastUrl.value && lastUrl.value != null) {
            val cm = CookieManager.getInstance()
            // CookieManager is process-wide, so this removes cookies for every WebView in the app.
            // flush then writes the removal to storage.
            cm.removeAllCookies(null)
            cm.flush()
        }
        lastUrl.value = url
    }

    /** 是否为 support 页：决定缓存模式、UA 标识与硬件分层 */
    val isSupportHost = remember(url) { SupportPageCache.isSupportHost(url) }
    // This normalized form is both what is loaded and the key of the WebView. Two URLs that
    // normalize the same therefore share one WebView.
    val normalizedUrl = remember(url) { SupportPageCache.normalizeSupportPageUrl(url) }

    // 离线且无缓存：不创建 WebView，仅显示提示
    val showOffline = remember(url) {
        // Checked once per url. Regaining a connection does not hide the notice until the url
        // changes.
        val online = NetworkUtils.isNetworkAvailable(context)
        isSupportHost && !online && !SupportPageCache.hasMainDocumentCache(context, normalizedUrl)
    }

    // Always enabled, so system back presses on this screen always go through onBack.
    BackHandler { onBack() }

    // When the url changes or the screen leaves composition, an active fullscreen view is detached
    // and its callback told, so no detached video view is left behind.
    DisposableEffect(url) {
        onDispose {
            if (customView.value != null) {
                (customView.value?.parent as? ViewGroup)?.removeView(customView.value)
                customViewCallback.value?.onCustomViewHidden()
                customView.value = null
                customViewCallback.value = null
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
    PageScaffold(
        title = pageTitle.value,
        onBack = { onBack() },
        // 容器背景透明，透出父级背景
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(
                    color = Color.Transparent,
                    shape = RoundedCornerShape(18.dp),
                )
                .padding(horizontal = pageContentHorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(pageContentTopSpacing))
            // In the offline branch no WebView is ever created, so webViewRef stays null.
            if (showOffline) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.webview_support_need_network_first),
                        color = textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                }
            } else {
                // The factory runs only once per AndroidView and update does not load anything.
                // Keying on normalizedUrl is what makes a changed URL build and load a new
                // WebView.
                key(normalizedUrl) {
                    AndroidView(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(16.dp)),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.apply {
                                    // JavaScript must stay enabled for the hero-lite injection and
                                    // the link-collecting script to run.
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    // 根据是否为 support 页调整缓存策略；仅 support 可走磁盘缓存。
                                    cacheMode = if (isSupportHost) {
                                        WebSettings.LOAD_DEFAULT
                                    } else {
                                        WebSettings.LOAD_NO_CACHE
                                    }
                                    // Lets embedded media start without a tap.
                                    mediaPlaybackRequiresUserGesture = false
                                    loadsImagesAutomatically = true
                                }
                                if (isSupportHost) {
                                    // The mark is appended once, separated by a space, and is
                                    // skipped when the default agent already contains it.
                                    val ua = settings.userAgentString.orEmpty()
                                    if (!ua.contains(APP_WEBVIEW_UA_MARK)) {
                                        settings.userAgentString = "$ua $APP_WEBVIEW_UA_MARK"
                                    }
                                    // 仅 support：启用硬件层
                                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                }

                                // Bridges WebView title and fullscreen events into the Compose
                                // state above.
                                webChromeClient = object : WebChromeClient() {
                                    /**
                                     * 返回 1x1 透明占位图，替代 WebView 默认的视频海报。
                                     */
                                    override fun getDefaultVideoPoster(): Bitmap {
                                        // A newly created ARGB_8888 bitmap is fully transparent,
                                        // so no default poster image appears before playback.
                                        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                                    }

                                    override fun onReceivedTitle(view: WebView?, title: String?) {
                                        // Reads the updated state at call time, so the long-lived
                                        // WebView always calls the latest title handler.
                                        onReceivedPageTitle.value(title)
                                    }

                                    // A null view is refused at once through its callback so that
                                    // the WebView does not wait for a fullscreen that will never
                                    // show.
                                    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                        if (view == null) {
                                            callback?.onCustomViewHidden()
                                            return
                                        }
                                        // A second request while already fullscreen is refused
                                        // through its own callback. The first view and callback
                                        // are kept.
                                        if (customView.value != null) {
                                            // 已经在全屏，忽略重复请求
                                            Timber.tag(TAG).w("onShowCustomView: already fullscreen, ignore")
                                            callback?.onCustomViewHidden()
                                            return
                                        }
                                        Timber.tag(TAG).d("onShowCustomView")
                                        // Setting this state composes the fullscreen Dialog below.
                                        customView.value = view
                                        customViewCallback.value = callback
                                    }

                                    override fun onHideCustomView() {
                                        Timber.tag(TAG).d("onHideCustomView")
                                        exitFullscreen()
                                    }
                                }

                                webViewClient = object : WebViewClient() {
                                    // WebView calls this off the main thread. It therefore uses
                                    // the application context and checks connectivity on every
                                    // request. Returning null lets the request load normally,
                                    // which covers non-support hosts and other methods.
                                    override fun shouldInterceptRequest(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                    ): WebResourceResponse? {
                                        val reqUrl = request?.url?.toString() ?: return null
                                        if (!SupportPageCache.isSupportHost(reqUrl)) return null
                                        // A missing method becomes an empty string and is
                                        // therefore refused like POST.
                                        val method = request.method?.uppercase() ?: ""
                                        if (method != "GET" && method != "HEAD") return null
                                        val appCtx = ctx.applicationContext
                                        return SupportPageCache.intercept(
                                            appCtx,
                                            reqUrl,
                                            NetworkUtils.isNetworkAvailable(appCtx),
                                        )
                                    }

                                    // Returning false lets the WebView load the URL itself;
                                    // returning true means the app has handled it.
                                    override fun shouldOverrideUrlLoading(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                    ): Boolean {
                                        val clickedUrl = request?.url?.toString()
                                        val scheme = request?.url?.scheme?.lowercase()
                                        Timber.tag(TAG).d("shouldOverrideUrlLoading: clickedUrl=$clickedUrl, scheme=$scheme")
                                        // A request without a URL is left to the WebView.
                                        val uri = request?.url ?: run {
                                            Timber.tag(TAG).w("shouldOverrideUrlLoading: request.url is null, return false")
                                            return false
                                        }
                                        // The scheme is compared in lowercase, so HTTPS and https
                                        // both stay in the WebView.
                                        when (scheme) {
                                            "http", "https" -> {
                                                // 网页内 http/https：仍在应用内 WebView 打开
                                                Timber.tag(TAG).d("shouldOverrideUrlLoading: http(s) 在 WebView 内打开")
                                                return false
                                            }
                                            else -> {
                                                // 非 http/https（如 tel/mailto）交给系统处理
                                                return try {
                                                    // Non-web schemes are offered to other apps as
                                                    // ACTION_VIEW. If launching throws, false hands the
                                                    // URL back to the WebView.
                                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                                    ctx.startActivitySafely(intent)
                                                    Timber.tag(TAG).d("shouldOverrideUrlLoading: 已用系统处理: $clickedUrl")
                                                    true
                                                } catch (e: Exception) {
                                                    Timber.tag(TAG).e(e, "%s", "shouldOverrideUrlLoading: 系统打开失败")
                                                    false
                                                }
                                            }
                                        }
                                    }

                                    // Can fire more than once for one document; the id guard in
                                    // the injection keeps the style single.
                                    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                                        super.onPageFinished(view, finishedUrl)
                                        Timber.tag(TAG).d("onPageFinished: url=$finishedUrl")
                                        injectFaqHeroCompatIfNeeded(view, finishedUrl)
                                        // support 页：收集 DOM 链接并调度预拉取
                                        prefetchSupportChildLinksFromPage(view, finishedUrl)
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?,
                                    ) {
                                        super.onReceivedError(view, request, error)
                                        // Only main-frame failures are logged; errors on
                                        // subresources such as images stay silent.
                                        if (request?.isForMainFrame == true) {
                                            Timber.tag(TAG).e(
                                                "onReceivedError: mainFrame url=${request.url}, code=${error?.errorCode}, desc=${error?.description}",
                                            )
                                        }
                                    }
                                }

                                // The only load call. Later navigation comes from the page itself
                                // or from a new key.
                                loadUrl(normalizedUrl)
                            }
                        },
                        onRelease = { webView ->
                            if (customView.value != null) exitFullscreen()
                            if (webViewRef.value === webView) webViewRef.value = null
                            webView.stopLoading()
                            webView.destroy()
                        },
                        update = { webView ->
                            webViewRef.value = webView
                        },
                    )
                }
            }
        }
    }

    // Copied to a local so the null check can smart-cast it inside the Dialog.
    val fullscreenView = customView.value
    if (fullscreenView != null) {
        // The Dialog opens its own full-width window without system window insets, covering the
        // whole screen. A back press dismisses it through exitFullscreen, matching onBack.
        Dialog(
            onDismissRequest = { exitFullscreen() },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                // A new fullscreen view gets a new AndroidView. The factory first removes the view
                // from any old parent, because a View can have only one parent.
                key(fullscreenView) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = {
                            (fullscreenView.parent as? ViewGroup)?.removeView(fullscreenView)
                            fullscreenView.apply {
                                // MATCH_PARENT makes the video fill the black Dialog box.
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                            }
                        },
                    )
                }

                // Ends fullscreen when tapped. zIndex keeps it above the video, and
                // statusBarsPadding keeps it clear of the status bar.
                IconButton(
                    onClick = { exitFullscreen() },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 8.dp, top = 4.dp)
                        .zIndex(1f)
                        .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                ) {
                }
            }
        }
    }
    }
}
