/*
 * Renders the given composable body directly, adding no layout or styling.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable

@Composable
private fun chatBubbleBody(body: @Composable () -> Unit) {
    body()
}
