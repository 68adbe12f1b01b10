package com.example.dymestyandroid.ui.components.common

/**
 * The five looks of [AppButton]: PRIMARY, SECONDARY and DANGER are glass capsules (blue text, grey
 * text, red tint), TEXT is a plain text button and OTHER a white-outlined pill for dark backgrounds.
 */
enum class AppButtonType {
    PRIMARY,
    SECONDARY,
    TEXT,
    DANGER,
    OTHER,
}
