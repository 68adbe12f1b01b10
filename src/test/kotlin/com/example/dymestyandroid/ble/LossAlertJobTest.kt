package com.example.dymestyandroid.ble

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.R
import com.rennorio.blebridge.ble.BleMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The "phone left behind" alert: switched on and calibrated next to the glasses on the loss page,
 * it warns once the phone lies flat and still and the glasses' signal fades (the wearer walks off).
 * One test a class: the alert's settings live in a process-wide DataStore, as in the app.
 */
abstract class LossAlertPage : GlassesAtHand() {
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    protected fun alerts() = tray.allNotifications.count { it.channelId == "rssi_alert_channel" }

    /** Switches the alert on from home, calibrated with the glasses next to the phone. */
    protected fun switchOn() {
        homeWithGlasses()
        tap(str(R.string.home_phone_loss_alert))
        until { route() == "loss" }
        compose.onNode(isToggleable()).performClick()
        until { shown(str(R.string.connect_glasses_alert)) }
        tap(str(R.string.common_confirm))
        until(30_000) { app.getSharedPreferences("ble_monitor_settings", 0).getBoolean("settings_enabled", false) }
    }

    /** The phone's accelerometer reads [x, y, z] while the glasses' signal fades a dB per sample. */
    protected fun walkAway(x: Float, y: Float, z: Float, until: () -> Boolean) {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).single()
        until(30_000) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build())
            glasses.rssi = maxOf(-110, glasses.rssi - 1)
            until()
        }
    }

}

@RunWith(RobolectricTestRunner::class)
class LossAlertJobTest : LossAlertPage() {
    @Test
    fun switchedOnItWarnsWhenTheGlassesWalkAwayFromThePhoneOnATable() {
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        switchOn()
        walkAway(0f, 0f, 9.81f) { alerts() > 0 }
        assertEquals(1, alerts())
    }

}

/** The alert's rule: no warning unless the phone lies flat and still. */
@RunWith(RobolectricTestRunner::class)
class LossAlertQuietTest : LossAlertPage() {
    @Test
    fun staysQuietWhileThePhoneIsCarriedUpright() {
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        var skipped: String? = null
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { skipped = i.getStringExtra(BleMonitor.EXTRA_LOSS_ALIGN_REASON) ?: skipped }
        }, IntentFilter(BleMonitor.ACTION_LOSS_ALIGN_EVENT), Context.RECEIVER_NOT_EXPORTED)
        switchOn()
        walkAway(0f, 9.81f, 0f) { skipped == "not_flat_still" }
        assertEquals(0, alerts())
    }
}
