/*
 * Two outline options for a badge: a circle or a rounded shape.
 */
package com.example.dymestyandroid.ui.components.common

enum class BadgeShape {
    CIRCLE,
    ROUNDED
}
