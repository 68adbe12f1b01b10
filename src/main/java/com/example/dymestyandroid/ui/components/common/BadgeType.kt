/*
 * Lists the five badge kinds, PRIMARY through CUSTOM, a badge can take.
 */
package com.example.dymestyandroid.ui.components.common

enum class BadgeType {
    PRIMARY,
    ERROR,
    SUCCESS,
    INFO,
    CUSTOM
}
