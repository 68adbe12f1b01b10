/*
 * Resets the shared calibrating flag, held in Compose state, to false.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

/**
 * Clears the calibrating flag.
 */
internal fun stopCalibrating(isCalibrating: MutableState<Boolean>) {
    isCalibrating.value = false
}
