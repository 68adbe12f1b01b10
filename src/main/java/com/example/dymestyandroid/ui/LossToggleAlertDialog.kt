/*
 * Two values, Enable and Disable, naming which way a loss toggle goes.
 */
package com.example.dymestyandroid.ui

internal enum class LossToggleAlertDialog { Enable, Disable }
