/*
 * Exposes the firmware update UI state and forwards every action to the shared
 * FirmwareUpdateChecker object, so all instances read and change one state.
 */
package com.example.dymestyandroid.ota

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

class OtaViewModel : ViewModel() {
	val ui: StateFlow<FirmwareUi> = FirmwareUpdateChecker.ui

	fun show(
		version: String,
		notes: String,
		url: String
	) {
		FirmwareUpdateChecker.present(version, notes, url)
	}

	fun hide() {
		FirmwareUpdateChecker.hide()
	}

	fun dismissSession() {
		FirmwareUpdateChecker.dismissSession()
	}

	fun setUpdateAvailable(available: Boolean) {
		FirmwareUpdateChecker.setUpdateAvailable(available)
	}

	fun clearUpdateAvailable() {
		setUpdateAvailable(false)
	}
}
