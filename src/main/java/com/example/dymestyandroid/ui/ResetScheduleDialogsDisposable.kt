/*
 * Closes the reminder picker and date-time wheel dialogs when the effect is disposed, so neither
 * dialog is still shown as open when the screen composes again.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ResetScheduleDialogsDisposable(
    private val showReminderPickerDialog: MutableState<Boolean>,
    private val showDateTimeWheelDialog: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        showReminderPickerDialog.value = false
        showDateTimeWheelDialog.value = false
    }
}
