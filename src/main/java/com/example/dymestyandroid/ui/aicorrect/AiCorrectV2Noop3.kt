/*
 * A suspending function that does nothing and returns Unit.
 */
package com.example.dymestyandroid.ui.aicorrect

private suspend fun aiCorrectV2Noop3() = Unit
