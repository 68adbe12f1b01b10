package com.example.dymestyandroid.ui

/**
 * Picks between the enable and disable variants of the dialog.
 */
private enum class LossToggleAlertDialog { Enable, Disable }
