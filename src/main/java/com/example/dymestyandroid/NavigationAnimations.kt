/*
 * Supplies the slide-plus-fade transitions for forward and back navigation: the push pair
 * (enterPush, exitPush) and the pop pair (enterPop, exitPop) share one tween length, so each
 * screen's slide and fade finish together.
 */
package com.example.dymestyandroid

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally

/**
 * Slide navigation transitions.
 *
 * - **Push** (`navigate`): new screen slides in from the right.
 * - **Pop** (`popBackStack` / system back): underlying screen slides in from the left.
 */
object NavigationAnimations {
    /**
     * All eight tween specs below read this value, so changing it changes every slide and fade at
     * once.
     */
    private const val ANIM_DURATION = 300

    fun enterPush(): EnterTransition =
        slideInHorizontally(
            animationSpec = tween(durationMillis = ANIM_DURATION),
            initialOffsetX = { fullWidth -> fullWidth }
        ) + fadeIn(tween(durationMillis = ANIM_DURATION))

    /**
     * The outgoing screen moves only a third of its width left; at 1080 px wide it ends at -360.
     */
    fun exitPush(): ExitTransition =
        slideOutHorizontally(
            animationSpec = tween(durationMillis = ANIM_DURATION),
            targetOffsetX = { fullWidth -> -fullWidth / 3 }
        ) + fadeOut(tween(durationMillis = ANIM_DURATION))

    /**
     * Starts a full width off the left edge: at 1080 px wide it begins at -1080 and settles at 0.
     */
    fun enterPop(): EnterTransition =
        slideInHorizontally(
            animationSpec = tween(durationMillis = ANIM_DURATION),
            initialOffsetX = { fullWidth -> -fullWidth }
        ) + fadeIn(tween(durationMillis = ANIM_DURATION))

    /**
     * Slides a full width to the right, the reverse of where enterPush starts.
     */
    fun exitPop(): ExitTransition =
        slideOutHorizontally(
            animationSpec = tween(durationMillis = ANIM_DURATION),
            targetOffsetX = { fullWidth -> fullWidth }
        ) + fadeOut(tween(durationMillis = ANIM_DURATION))
}
