package com.example.dymestyandroid.ui.components.common

/**
 * Looks of [AppChip]. Selected chips look the same for every type; unselected PRIMARY chips keep
 * blue text while the others use the secondary text colour.
 */
enum class ChipType {
    PRIMARY,
    SECONDARY,
    OUTLINED,
    FILLED,
}
