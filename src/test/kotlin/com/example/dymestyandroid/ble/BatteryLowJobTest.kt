/*
 * Checks that glasses reporting low charge on both sides make the app post one tray notification
 * on the battery-low channel, titled with the app's battery-low string.
 */
package com.example.dymestyandroid.ble

import android.app.NotificationManager
import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Both sides of the glasses running low post one tray notification. */
@RunWith(RobolectricTestRunner::class)
class BatteryLowJobTest : GlassesAtHand() {

    @Test
    fun bothSidesLowPostTheBatteryLowNotification() {
        homeWithGlasses()
        val tray = shadowOf(app.getSystemService(NotificationManager::class.java))
        glasses.setBattery(25, 20)
        until { tray.allNotifications.any { it.channelId == "battery_low_channel" } }
        // single throws if two notifications share the channel, so this also proves that only one
        // was posted.
        val posted = tray.allNotifications.single { it.channelId == "battery_low_channel" }
        assertEquals(str(R.string.battery_low), posted.extras.getCharSequence("android.title").toString())
    }
}
