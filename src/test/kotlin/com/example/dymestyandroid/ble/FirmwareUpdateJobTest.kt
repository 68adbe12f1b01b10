package com.example.dymestyandroid.ble

import com.example.dymestyandroid.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Glasses on V1.1 while the backend publishes 1.2.0: the app offers the update, downloads the
 * image, upgrades the glasses over GAIA and connects to them again.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateJobTest : GlassesAtHand() {
    override val firmwareMinor = 1

    @Test
    fun offersNewFirmwareAndUpgradesTheGlassesOverGaia() {
        homeWithGlasses()
        until { shown(str(R.string.firmware_dialog_title_new_version)) && shown(str(R.string.firmware_version_format, "1.2.0")) }
        tap(str(R.string.firmware_button_update))
        until(60_000) { shown(str(R.string.firmware_dialog_title_success)) }
        // The bridge, stopped for the upgrade, starts again and finds the glasses (the page behind).
        homeWithGlasses()
        tap(str(R.string.firmware_button_done))
        until { !shown(str(R.string.firmware_dialog_title_success)) }
    }
}
