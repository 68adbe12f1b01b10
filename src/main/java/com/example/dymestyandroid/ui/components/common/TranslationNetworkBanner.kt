/*
 * Shows an animated, dismissible banner that appears while the translation network state is weak
 * or offline and hides for any other state. The caller owns the state: the banner never changes it
 * and only reports back through callbacks. A close tap calls onDismiss. Timed coroutines call the
 * auto-dismiss callbacks after three seconds, which is expected to move the state to a hidden
 * value. The weak-network text can be replaced through a string resource id, while the offline
 * text is fixed.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.example.dymestyandroid.R
import com.example.dymestyandroid.network.TranslationNetworkMonitor.BannerState
import com.example.dymestyandroid.ui.theme.PrimaryBlue

import kotlinx.coroutines.delay

/**
 * Delay before a weak-state banner reports itself for auto-dismissal, in milliseconds.
 */
private const val WEAK_AUTO_DISMISS_MS = 3000L

@Composable
fun TranslationNetworkBanner(
    state: BannerState,
    onDismiss: () -> Unit,
    onAutoDismissWeak: () -> Unit = onDismiss,
    autoDismissOffline: Boolean = false,
    onAutoDismissOffline: () -> Unit = onDismiss,
    weakMessageRes: Int = R.string.translate_network_weak_banner,
    modifier: Modifier = Modifier
) {
    // Keeps the last visible state so the message stays during the exit animation.
    var bannerState by remember { mutableStateOf(BannerState.Weak) }
    // Visibility follows the incoming state directly, so any state other than Weak or Offline
    // starts the exit animation.
    val showBanner =
        state == BannerState.Weak || state == BannerState.Offline
    // The remembered state is written during composition only for visible states, so a hidden
    // state leaves the last message in place.
    if (state == BannerState.Weak || state == BannerState.Offline) {
        bannerState = state
    }
    // Offline gets its own text; Weak, and the initial default, use the caller's weak message
    // resource.
    val message =
        when (bannerState) {
            BannerState.Offline -> stringResource(R.string.translate_network_offline_banner)
            else -> stringResource(weakMessageRes)
        }
    // Keyed on state, so a change cancels the pending timer. For example, going from Weak to
    // Offline one second in cancels the weak callback before it fires.
    LaunchedEffect(state) {
        if (state == BannerState.Weak) {
            delay(WEAK_AUTO_DISMISS_MS)
            onAutoDismissWeak()
        }
    }
    // Also keyed on the flag, so turning autoDismissOffline off while offline cancels the pending
    // offline callback.
    LaunchedEffect(state, autoDismissOffline) {
        if (autoDismissOffline && state == BannerState.Offline) {
            delay(3000L)
            onAutoDismissOffline()
        }
    }
    // The high zIndex draws the banner over siblings in the same parent. Enter and exit slide by a
    // third of its height, so a 60 px banner moves from or to -20 px.
    AnimatedVisibility(
        visible = showBanner,
        modifier = modifier.zIndex(30f),
        enter =
            fadeIn(animationSpec = tween(220)) +
                slideInVertically(
                    animationSpec = tween(220),
                    initialOffsetY = { h -> -h / 3 }
                ),
        exit =
            fadeOut(animationSpec = tween(200)) +
                slideOutVertically(
                    animationSpec = tween(200),
                    targetOffsetY = { h -> -h / 3 }
                )
    ) {
        LiquidGlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            cornerRadius = 10.dp,
            tint = Color.White
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take all width left by the 36 dp close button, and long
                // messages wrap to two lines and then end in an ellipsis.
                Text(
                    text = message,
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    color = PrimaryBlue,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The close button always calls onDismiss, not either of the auto-dismiss
                // callbacks.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = PrimaryBlue
                    )
                }
            }
        }
    }
}
