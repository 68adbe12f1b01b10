/*
 * Pairs one message's text with a flag saying whether the user sent it.
 */
package com.example.dymestyandroid.ui

internal data class DetailBubble(
    val text: String,
    val isUser: Boolean,
)
