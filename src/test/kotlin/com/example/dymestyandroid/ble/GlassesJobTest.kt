/*
 * Drives the app against simulated glasses through GlassesAtHand: each test waits for home to show
 * the glasses, then acts and checks what the glasses received, which route was reached, or how
 * many links are open. Received entries are compared as pairs of command number and data. Every
 * wait goes through until, which runs started services and moves the looper 250 ms on each pass.
 */
package com.example.dymestyandroid.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.dymestyandroid.R
import com.example.dymestyandroid.bluetooth.BleManager
import com.example.dymestyandroid.testing.Glasses
import com.rennorio.blebridge.rec.RecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The glasses over BLE: found and connected from home, their page, their record button, the guide. */
@RunWith(RobolectricTestRunner::class)
class GlassesJobTest : GlassesAtHand() {

    @Test
    fun connectsTheGlassesNearbyAndShowsThemOnHome() {
        homeWithGlasses()
        assertTrue(shown(glasses.name) && shown("${glasses.batteryRight}%"))
        // Exactly one link, so connecting must not have opened a second one to the same glasses.
        assertEquals(1, glasses.connectedLinks())
    }

    @Test
    fun devicePageShowsBatteryFirmwareAndSerial() {
        homeWithGlasses()
        tap(glasses.name)
        // Waits for both the route and the serial label, so the assertions below read a rendered
        // page.
        until { route() == "device" && shown(str(R.string.device_serial_number)) }
        // V1.2 is the version set by the base class's default firmwareMinor of 2.
        assertTrue(shown("V1.2") && shown("${glasses.batteryLeft}%") && shown("${glasses.batteryRight}%"))
    }

    @Test
    fun recordButtonOnTheGlassesOpensTheRecordingPage() {
        homeWithGlasses()
        glasses.pressRecordButton()
        until { route() == "bridgeRecording" }
        // The bridge acknowledges the glasses' start (0x08 00).
        until { glasses.received.any { it.first == 0x08 } }
    }

    @Test
    fun aBatteryRequestToTheBridgeReachesTheConnectedGlasses() {
        homeWithGlasses()
        fun batteryReads() = glasses.received.count { it.first == 0x02 }
        until { batteryReads() >= 3 } // the link's own start-up reads
        // Taken after the start-up reads have reached three or more, so a later rise can only come
        // from the request below.
        val before = batteryReads()
        // As home asks when a side's battery is not known yet.
        app.startService(Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_REQUEST_BATTERY))
        until { batteryReads() > before }
    }

    @Test
    fun theAppsOwnLinkWritesACommandWithItsData() {
        homeWithGlasses()
        // The system lists the glasses among its GATT-connected devices (the bridge's link is up).
        shadowOf(app.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, glasses.device)
        // The app's own link; onDestroy in the finally block releases it even when a wait times
        // out.
        val manager = BleManager.getInstance(app)
        try {
            manager.connect(glasses.device)
            until { manager.deviceConnected }
            manager.sendWriteCommand(0x04, byteArrayOf(0x03, 0x05))
            until { glasses.received.any { it.first == 0x04 && it.second.contentEquals(byteArrayOf(0x03, 0x05)) } }
        } finally {
            manager.onDestroy()
        }
    }

    @Test
    fun glassesOutOfRangeShowConnectAndReconnectWhenBack() {
        homeWithGlasses()
        glasses.leave()
        // Waits both for the connect prompt and for the battery text to vanish, so home has
        // registered the loss.
        until { shown(str(R.string.home_connect)) && !shown("${glasses.batteryLeft}%") }
        glasses.comeBack()
        homeWithGlasses()
        assertEquals(1, glasses.connectedLinks())
    }

    @Test
    fun anotherHeadsetIsNotTakenForTheGlasses() {
        val headset = Glasses(mac = "00:1B:66:0A:77:10", name = "Travel Headset").install(app) // bonded and connected instead
        var ticks = 0
        // ++ticks runs only once the first two conditions hold, so the headset must stay unlinked
        // for 21 further passes; at 250 ms of looper time each, that is about five seconds.
        until { route() == "main" && shown(str(R.string.home_connect)) && ++ticks > 20 } // five seconds of bridge ticks
        assertEquals(0, headset.connectedLinks() + glasses.connectedLinks())
    }

    @Test
    fun connectGuideOpensBluetoothSettings() {
        until { route() == "main" }
        compose.onNode(hasContentDescription(str(R.string.connect_how_to_title))).performClick()
        until { route() == "search" }
        val button = str(R.string.connect_bluetooth_settings)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(button))
        tap(button)
        // Read right after the tap, where the click has started the settings screen as the next
        // started activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity?.action)
    }
}
