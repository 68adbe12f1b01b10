/*
 * Calls the animation-done callback, if there is one, only when not streaming.
 */
package com.example.dymestyandroid.ui

private suspend fun chatBubbleAnimationDone(isStreaming: Boolean, onAnimated: (() -> Unit)?) {
    if (!isStreaming) {
        onAnimated?.invoke()
    }
}
