/*
 * Shows a summary mind map inside a WebView in two forms: an inline preview card of fixed height
 * and a full-screen dialog. Both use the private SummaryMindMapWebView, which builds the WebView
 * once, configures it through SummaryMindMapWebViewController and loads the host page. Only after
 * the page reports ready does it pass the mind map and a mode string to renderAfterLayout, and a
 * new mindMap or mode renders again without rebuilding the view. The preview cannot be touched and
 * sits under a clickable overlay that opens full screen. In full screen, the Share button asks the
 * page for a PNG export, and a MindMapBridge listener turns the returned payload into a share or a
 * failure toast.
 */
package com.example.dymestyandroid.ui.mindmap

import android.view.MotionEvent
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.color1264C1
import com.example.dymestyandroid.utils.ToastUtils

private val CardOuterBg = Color(0xFFF3F4F6)
private val CardBorder = Color(0xFFE8ECF0)
private val TitleText = Color(0xFF1F2937)

/**
 * Preview card: a header row with the title and a "fullscreen ›" hint, above a 168dp GlassCard
 * that holds a non-interactive map. A tap anywhere on the card calls onOpenFullScreen.
 */
@Composable
fun MindMapPreviewCard(
    mindMap: SummaryMindMap,
    onOpenFullScreen: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The clip is on the outer Box, so the card content and the transparent overlay drawn after it
    // share the same rounded 12dp bounds.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clip(RoundedCornerShape(12.dp))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(CardOuterBg)
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .padding(horizontal = pageContentHorizontalPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.summary_mind_map_title),
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                    color = TitleText
                )
                Text(
                    text = stringResource(R.string.summary_mind_map_fullscreen) + " ›",
                    fontSize = 13.sp,
                    color = color1264C1
                )
            }

            // The fixed height keeps the preview the same size whatever the map holds. Only the
            // bottom and sides are padded, so the map sits directly under the header row.
            GlassCard(
                Modifier
                    .fillMaxWidth()
                    .height(168.dp)
                    .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp),
                8.dp
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // No bridge is passed here, so the WebView remembers its own MindMapBridge,
                    // and nothing ever sets a listener on it.
                    SummaryMindMapWebView(
                        mindMap = mindMap,
                        mode = "preview",
                        interactive = false,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }

        // Intercept preview taps and open full-screen instead of WebView touch.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(onClick = onOpenFullScreen)
        )
    }
}

/**
 * Full-screen map with Close and Share buttons floating over it. Share works only once the WebView
 * has reported itself through onWebViewReady.
 */
@Composable
fun MindMapFullScreenDialog(
    mindMap: SummaryMindMap,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Stays null until the WebView exists. A Share tap before then does nothing, because of the
    // safe call below.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Remembered so that the bridge passed to the WebView and the bridge whose listener is set
    // below are the same instance across recompositions.
    val mindMapBridge = remember { MindMapBridge() }
    val defaultMindMapTitle = stringResource(R.string.summary_mind_map_title)
    // Picks the first non-blank trimmed name. For example, a title of "  " and a root label of "
    // Plan " gives "Plan". If both are null or blank, the localized default title is used.
    val shareTitle = remember(mindMap, defaultMindMapTitle) {
        val mapTitle = mindMap.title?.trim().orEmpty()
        val rootTitle = mindMap.root?.label?.trim().orEmpty()
        when {
            mapTitle.isNotBlank() -> mapTitle
            rootTitle.isNotBlank() -> rootTitle
            else -> defaultMindMapTitle
        }
    }

    // Keyed on shareTitle, so a changed title installs a fresh listener with the new default.
    DisposableEffect(mindMapBridge, shareTitle) {
        mindMapBridge.onExportListener = { payload ->
            val shared = SummaryMindMapShare.shareFromExportPayload(
                context = context,
                payload = payload,
                subject = shareTitle
            )
            if (!shared) {
                // shareFromExportPayload returned false, so the user is told the share failed
                // instead of seeing nothing happen.
                ToastUtils.showShort(context, R.string.share_failed)
            }
        }
        // Clearing the listener means an export that arrives after the dialog leaves composition
        // no longer reaches this context.
        onDispose {
            mindMapBridge.onExportListener = null
        }
    }

    // The platform's default width is turned off and the window does not fit system windows, so
    // the map can draw edge to edge. That is why the control row adds statusBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Immersive full-screen dialog with floating controls over the map.
        Box(modifier = Modifier.fillMaxSize()) {
            SummaryMindMapWebView(
                mindMap = mindMap,
                mode = "full",
                interactive = true,
                bridge = mindMapBridge,
                modifier = Modifier.fillMaxSize(),
                onWebViewReady = { webViewRef = it }
            )

            // Drawn after the WebView in the Box, so the buttons sit on top of the map.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                GlassCapsule(Modifier.size(44.dp), 44.dp) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Icon(Icons.Default.Close, null)
                    }
                }
                GlassCapsule(Modifier.size(44.dp), 44.dp) {
                    IconButton(
                        onClick = {
                            webViewRef?.let { SummaryMindMapWebViewController.exportPng(it) }
                        },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Icon(Icons.Default.Share, null)
                    }
                }
            }
        }
    }
}

/**
 * Shared WebView host. The factory builds and configures the view only once, and rendering waits
 * for the page-ready callback.
 */
@Composable
private fun SummaryMindMapWebView(
    mindMap: SummaryMindMap,
    mode: String,
    interactive: Boolean,
    modifier: Modifier = Modifier,
    bridge: MindMapBridge? = null,
    onWebViewReady: (WebView) -> Unit = {}
) {
    // Uses the caller's bridge when one is given; otherwise it keeps its own for the life of this
    // composable.
    val activeBridge = bridge ?: remember { MindMapBridge() }
    // Held in state so the LaunchedEffect below can reach the view that AndroidView created.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Starts false and becomes true only from the loadHostPage callback, so the map is never sent
    // to a page that has not finished loading.
    var pageReady by remember(mode) { mutableStateOf(false) }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                SummaryMindMapWebViewController.configure(
                    webView = this,
                    bridge = activeBridge,
                    interactive = interactive
                )
                // Only the full-screen view gets this listener. The preview relies on the overlay
                // that covers it instead.
                if (interactive) {
                    // Keep parents from stealing pan/zoom gestures while the user touches the map.
                    setOnTouchListener { v, event ->
                        when (event.actionMasked) {
                            // From the first touch, and again when more fingers go down, parents
                            // such as the dialog cannot take the gesture.
                            MotionEvent.ACTION_DOWN,
                            MotionEvent.ACTION_MOVE,
                            MotionEvent.ACTION_POINTER_DOWN -> v.parent?.requestDisallowInterceptTouchEvent(true)
                            // Lifting a single finger while others stay down does not release the
                            // parents; they are freed only on the final ACTION_UP or on
                            // ACTION_CANCEL.
                            MotionEvent.ACTION_CANCEL,
                            MotionEvent.ACTION_UP -> v.parent?.requestDisallowInterceptTouchEvent(false)
                        }
                        // Returning false leaves the event unconsumed, so the WebView still
                        // handles its own pan and zoom.
                        false
                    }
                }
                // The callback flips pageReady, which starts the render effect below.
                SummaryMindMapWebViewController.loadHostPage(this) {
                    pageReady = true
                }
                webView = this
                // The update block below also reports the view on each recomposition, so
                // webViewRef points at the current instance.
                onWebViewReady(this)
            }
        },
        modifier = modifier,
        update = {
            webView = it
            onWebViewReady(it)
        },
        onRelease = {
            it.stopLoading()
            it.destroy()
        }
    )

    // The effect restarts when pageReady, mindMap or mode changes. On first composition pageReady
    // is false and it returns at once. After the page loads, it runs again and renders. A new
    // mindMap later renders into the same loaded page.
    LaunchedEffect(pageReady, mindMap, mode) {
        if (!pageReady) return@LaunchedEffect
        val wv = webView ?: return@LaunchedEffect
        SummaryMindMapWebViewController.renderAfterLayout(wv, mindMap, mode)
    }
}
