/*
 * Computes bottom padding that makes up for a navigation bar that Compose did not report, either
 * for a whole screen or for a bottom-anchored dialog. Each composable reads LocalView, adds a
 * layout-change listener and posts one first call. Each callback recomputes a pixel value from
 * platform insets, screen bounds or system resources. It writes that value into a remembered int
 * state only when it changes, and that write triggers recomposition.
 */
package com.example.dymestyandroid.ui.insets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.os.Build
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Wraps [content] in a full-size box and, when [enabled], pads its bottom with
 * the correction from [rememberNavigationBarBottomCorrection].
 *
 * Use this helper once near the root of the screen. It compares the Compose
 * navigation bar inset with platform [WindowInsetsCompat] (`getInsetsIgnoringVisibility`,
 * max of navigationBars and systemBars bottom) and pads the content only when
 * Compose did not account for the navigation bar.
 */
@Composable
fun NavigationBarInsetCorrection(
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The disabled path keeps the same full-size Box and alignment without padding, so content
    // lays out the same way apart from the correction.
    if (!enabled) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
        return
    }

    val correctionBottom = rememberNavigationBarBottomCorrection()
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Bottom padding only.
            .padding(bottom = correctionBottom),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Returns bottom padding to apply when the root [WindowInsets.navigationBars]
 * bottom inset is zero but the platform reports a navigation bar height.
 *
 * For bottom-anchored dialogs, prefer [rememberDialogBottomObstruction], which
 * measures where the dialog actually sits on screen instead of reserving space
 * for a navigation bar that may not overlap the dialog.
 */
@Composable
fun rememberNavigationBarBottomCorrection(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    val rootBottom = WindowInsets.navigationBars.getBottom(density)
    // Starts at 0, so the first frame gets no correction until a callback publishes a platform
    // value.
    val platformBottom = remember { mutableIntStateOf(0) }

    // Keyed on rootBottom so the platform value is recomputed whenever the Compose inset changes,
    // for example when it goes from 0 to a real height.
    LaunchedEffect(rootBottom, view) {
        publishNavigationBarBottomCorrection(view, platformBottom)
    }
    DisposableEffect(view) {
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            publishNavigationBarBottomCorrection(view, platformBottom)
        }
        view.addOnLayoutChangeListener(listener)
        // The posted call runs after the current layout pass. The listener fires only on later
        // layout changes, so without this post the state could stay 0 until the next relayout.
        view.post { publishNavigationBarBottomCorrection(view, platformBottom) }
        // Removing the listener on dispose stops callbacks from writing into state owned by a
        // composition that has left.
        onDispose { view.removeOnLayoutChangeListener(listener) }
    }

    // Example: if rootBottom is 0 and platformBottom is 126 px at density 3, the result is 42.dp.
    // If Compose already reports 126, the result is 0 so the bar is not padded twice.
    return with(density) {
        (
            if (rootBottom == 0 && platformBottom.intValue > 0) {
                platformBottom.intValue
            } else {
                0
            }
            ).toDp()
    }
}

private fun publishNavigationBarBottomCorrection(
    view: View,
    state: androidx.compose.runtime.MutableIntState,
) {
    val activity = view.context.findHostActivity()
    // Without a host Activity there is no window to query, so the correction falls back to 0.
    val corrected = if (activity != null) {
        navigationBarBottomPx(activity, view)
    } else {
        0
    }
    // Writing only on change keeps repeated layout callbacks with the same value from causing
    // recomposition.
    if (corrected != state.intValue) {
        state.intValue = corrected
    }
}

/**
 * Bottom padding for overlays anchored at the bottom of the window (dialog sheets).
 *
 * Measures the host activity bottom edge vs this dialog view on screen in one
 * coordinate space (screen Y), so Compose content coordinates are not mixed with
 * window bounds.
 */
@Composable
fun rememberDialogBottomObstruction(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    val obstruction = remember { mutableIntStateOf(0) }

    DisposableEffect(view) {
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            publishDialogBottomObstruction(view, obstruction)
        }
        view.addOnLayoutChangeListener(listener)
        view.post { publishDialogBottomObstruction(view, obstruction) }
        onDispose { view.removeOnLayoutChangeListener(listener) }
    }

    return with(density) { obstruction.intValue.toDp() }
}

private fun publishDialogBottomObstruction(
    view: View,
    state: androidx.compose.runtime.MutableIntState,
) {
    val obstruction = dialogContentBottomObstructionPx(view)
    if (obstruction != state.intValue) {
        state.intValue = obstruction
    }
}

/**
 * Pixels to reserve below dialog content, measured on screen (host window vs dialog layer).
 */
fun dialogContentBottomObstructionPx(content: View): Int {
    // Before layout, or at zero height, the position on screen is meaningless, so nothing is
    // reserved.
    if (!content.isLaidOut || content.height <= 0) return 0
    val activity = content.context.findHostActivity() ?: return 0

    val windowBottom = screenBottomOnScreenPx(activity)

    val location = IntArray(2)
    content.getLocationOnScreen(location)
    val dialogBottom = location[1] + content.height

    // Example: windowBottom 2400, bar 126, dialog ending at 2400 gives 2400 - 2274 = 126 px under
    // the bar. A dialog ending at 2274 or higher gives 0 or less.
    val uncovered = dialogBottom - (windowBottom - navigationBarBottomPx(activity, content))
    if (uncovered <= 0) return 0

    // The overlap is capped at a fifth of the screen bottom: 480 px for 2400.
    return uncovered.coerceAtMost(windowBottom / 5)
}

fun navigationBarBottomPx(activity: Activity, content: View): Int {
    // The decor view's insets are tried first. The content view is used only if the decor view has
    // none attached.
    val rootInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        ?: ViewCompat.getRootWindowInsets(content)
    // Ignoring visibility counts a bar that is currently hidden. Taking the max of navigationBars
    // and systemBars covers either one reporting the bottom edge.
    val fromWindow = rootInsets?.let { insets ->
        maxOf(
            insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars(),
            ).bottom,
            insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars(),
            ).bottom,
        )
    } ?: 0

    // The resource fallback is used only when the window reports no bottom inset at all.
    if (fromWindow > 0) return fromWindow
    return threeButtonNavigationBarFallbackPx(activity)
}

/** Screen bottom in pixels (same space as [View.getLocationOnScreen]). */
fun screenBottomOnScreenPx(activity: Activity): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // From API R, the current window metrics bounds are used. Earlier versions read the
        // display's real size, and the y value is its bottom edge.
        activity.windowManager.currentWindowMetrics.bounds.bottom
    } else {
        Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }.y
    }

/** System navigation bar height, only when the device reports three-button mode (0); otherwise 0. */
fun threeButtonNavigationBarFallbackPx(context: Context): Int {
    val res = context.resources
    val modeId = res.getIdentifier("config_navBarInteractionMode", "integer", "android")
    // A missing resource (id 0) or any mode other than 0 returns 0, so the height below is read
    // only in three-button mode.
    if (modeId == 0 || res.getInteger(modeId) != 0) return 0
    val heightId = res.getIdentifier("navigation_bar_height", "dimen", "android")
    if (heightId == 0) return 0
    return res.getDimensionPixelSize(heightId)
}

/**
 * Unwraps ContextWrapper chains, such as themed wrappers, until it finds an Activity. It returns
 * null when the chain ends in some other Context.
 */
tailrec fun Context.findHostActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findHostActivity()
        else -> null
    }
