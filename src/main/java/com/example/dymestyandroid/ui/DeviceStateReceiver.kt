/*
 * Turns device-state broadcasts into updates of a shared Compose DeviceInfo state and of the
 * DeviceInfoManager singleton. Snapshot and info-updated intents are merged field by field over
 * the current DeviceInfo. The merged value is written to the UI state at most once per 120 ms
 * window tracked in lastUiApplyTs, then copied into DeviceInfoManager. Disconnect actions only
 * clear the connected flag. The MutableState holders belong to the caller, so the receiver reads
 * and writes the same state the screen observes.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.rennorio.blebridge.ble.BleConnectionManager
import com.example.dymestyandroid.device.DeviceInfoManager
import timber.log.Timber

/**
 * lastMac and lastSerial are only handed on to resolveSerialFromIntent, while lastUiApplyTs holds
 * the uptime of the last UI write and is shared by both update paths.
 */
class DeviceStateReceiver(
    private val deviceInfo: MutableState<DeviceInfo>,
    private val lastMac: MutableState<String?>,
    private val lastSerial: MutableState<String>,
    private val lastUiApplyTs: MutableState<Long>,
) : BroadcastReceiver() {

    private val uiHandler = Handler(Looper.getMainLooper())
    private var pendingUi: DeviceInfo? = null
    private val applyPending = Runnable {
        pendingUi?.let {
            deviceInfo.value = it
            lastUiApplyTs.value = SystemClock.uptimeMillis()
        }
        pendingUi = null
    }

    private fun deferUiApply(newInfo: DeviceInfo, now: Long) {
        pendingUi = newInfo
        uiHandler.removeCallbacks(applyPending)
        uiHandler.postDelayed(applyPending, lastUiApplyTs.value + 120L - now)
    }

    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null) return

        when (intent.action) {

            // 设备状态快照
            "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT" -> {
                // A snapshot without isConnected keeps the current flag, so it never changes the
                // connection state by itself.
                val isConnInt = if (intent.hasExtra("isConnected")) {
                    intent.getBooleanExtra("isConnected", deviceInfo.value.connected)
                } else {
                    deviceInfo.value.connected
                }

                // 底层仍认为已连接时，忽略未连接的快照
                if (intent.hasExtra("isConnected") && !isConnInt && BleConnectionManager.isConnected()) {
                    Timber.tag("DeviceScreen").w("⛔ 忽略过早的未连接快照（底层仍认为已连）")
                    // Returning here also skips the DeviceInfoManager sync, so neither store sees
                    // this snapshot.
                    return
                }

                // A blank or missing version becomes null and later falls back to cur.version, so
                // an empty string never erases a known version.
                val version = intent.getStringExtra("version")?.takeIf { it.isNotBlank() }

                // Each optional extra yields null when absent, which the copy below turns into
                // keeping the current value; the getter default only matters if the key exists
                // with another type.
                val batL = if (intent.hasExtra("batteryLeft")) {
                    intent.getIntExtra("batteryLeft", deviceInfo.value.batteryLeft)
                } else null
                val batR = if (intent.hasExtra("batteryRight")) {
                    intent.getIntExtra("batteryRight", deviceInfo.value.batteryRight)
                } else null
                val pL = if (intent.hasExtra("privacyLeft")) {
                    intent.getBooleanExtra("privacyLeft", deviceInfo.value.privacyLeft)
                } else null
                val pR = if (intent.hasExtra("privacyRight")) {
                    intent.getBooleanExtra("privacyRight", deviceInfo.value.privacyRight)
                } else null

                // A change still held back by the 120 ms rule is the base, so it is not lost.
                val cur = pendingUi ?: deviceInfo.value
                val isConn = isConnInt
                // serial is always recomputed from the intent, unlike the other fields, which keep
                // their old values when their extra is missing.
                val newInfo = cur.copy(
                    version     = version     ?: cur.version,
                    serialNumber = resolveSerialFromIntent(lastMac, lastSerial, intent),
                    batteryLeft = batL        ?: cur.batteryLeft,
                    batteryRight= batR        ?: cur.batteryRight,
                    connected   = isConn,
                    privacyLeft = pL          ?: cur.privacyLeft,
                    privacyRight= pR          ?: cur.privacyRight
                )

                // 界面更新间隔至少 120 ms
                if (newInfo != deviceInfo.value) {
                    // uptimeMillis is monotonic. Example: last apply at 1000 and now 1100 gives
                    // 100 < 120, so newInfo is held back and written to deviceInfo at 1120.
                    val now = SystemClock.uptimeMillis()
                    if (now - lastUiApplyTs.value >= 120L) {
                        deviceInfo.value = newInfo
                        lastUiApplyTs.value = now
                        pendingUi = null
                    } else {
                        deferUiApply(newInfo, now)
                    }
                } else pendingUi = null

                // DeviceInfoManager receives every accepted snapshot, even when the UI write above
                // was held back by the 120 ms rule; serial is not copied into it.
                DeviceInfoManager.apply {
                    this.version    = newInfo.version
                    batteryLeft     = newInfo.batteryLeft
                    batteryRight    = newInfo.batteryRight
                    isConnected     = newInfo.connected
                    privacyLeft     = newInfo.privacyLeft
                    privacyRight    = newInfo.privacyRight
                }

                Timber.tag("DeviceScreen")
                    .d("📥 SNAPSHOT -> conn=${newInfo.connected}, ver='${newInfo.version}', L=${newInfo.batteryLeft}, R=${newInfo.batteryRight}, privacyL=${newInfo.privacyLeft}, privacyR=${newInfo.privacyRight}")
            }

            // 断开
            "NO_CONNECTED_DEVICES",
            "BLE_DEVICE_DISCONNECTED" -> {
                Timber.tag("DeviceScreen").w("📥 ${intent.action} → mark disconnected")
                // Only connected is cleared; lastUiApplyTs and DeviceInfoManager stay untouched,
                // and the 120 ms rule does not apply here.
                pendingUi = pendingUi?.copy(connected = false)
                if (deviceInfo.value.connected) {
                    deviceInfo.value = deviceInfo.value.copy(connected = false)
                }
            }

            "DEVICE_INFO_UPDATED" -> {
                // A change still held back by the 120 ms rule is the base, so it is not lost.
                val cur = pendingUi ?: deviceInfo.value

                // Unlike the snapshot path, isConnected=false is taken here even while
                // BleConnectionManager still reports a connection.
                val isConn = intent.getBooleanExtra("isConnected", cur.connected)

                val batL = if (intent.hasExtra("batteryLeft"))
                    intent.getIntExtra("batteryLeft", deviceInfo.value.batteryLeft)
                else cur.batteryLeft

                val batR = if (intent.hasExtra("batteryRight"))
                    intent.getIntExtra("batteryRight", deviceInfo.value.batteryRight)
                else cur.batteryRight

                // Only a missing version falls back here; a blank string is taken as it is.
                val version = intent.getStringExtra("version") ?: cur.version

                val pL = if (intent.hasExtra("privacyLeft"))
                    intent.getBooleanExtra("privacyLeft", deviceInfo.value.privacyLeft)
                else cur.privacyLeft

                val pR = if (intent.hasExtra("privacyRight"))
                    intent.getBooleanExtra("privacyRight", deviceInfo.value.privacyRight)
                else cur.privacyRight

                val newInfo = cur.copy(
                    version = version,
                    serialNumber = resolveSerialFromIntent(lastMac, lastSerial, intent),
                    batteryLeft = batL,
                    batteryRight = batR,
                    connected = isConn,
                    privacyLeft = pL,
                    privacyRight = pR
                )

                // This path shares lastUiApplyTs with the snapshot path, so a snapshot and an
                // update arriving within 120 ms of each other hold the second back until the
                // window ends.
                if (newInfo != deviceInfo.value) {
                    val now = SystemClock.uptimeMillis()
                    if (now - lastUiApplyTs.value >= 120L) {
                        deviceInfo.value = newInfo
                        lastUiApplyTs.value = now
                        pendingUi = null
                    } else {
                        deferUiApply(newInfo, now)
                    }
                } else pendingUi = null

                DeviceInfoManager.apply {
                    this.version = newInfo.version
                    batteryLeft = newInfo.batteryLeft
                    batteryRight = newInfo.batteryRight
                    isConnected = newInfo.connected
                    privacyLeft = newInfo.privacyLeft
                    privacyRight = newInfo.privacyRight
                }

                Timber.tag("DeviceScreen")
                    .d("📥 DEVICE_INFO_UPDATED -> conn=${newInfo.connected}, ver='${newInfo.version}', L=${newInfo.batteryLeft}, R=${newInfo.batteryRight}, privacyL=${newInfo.privacyLeft}, privacyR=${newInfo.privacyRight}")
            }

            else -> Unit
        }
    }
}

/**
 * Takes the MAC from the intent (or DeviceInfoManager's when absent) and recomputes the serial
 * only when that MAC differs from lastMac, caching both.
 */
internal fun resolveSerialFromIntent(
    lastMac: MutableState<String?>,
    lastSerial: MutableState<String>,
    intent: Intent,
): String {
    val mac = intent.getStringExtra("mac") ?: DeviceInfoManager.macAddress
    if (mac != lastMac.value) {
        val serial = serialFrom(mac)
        lastMac.value = mac
        lastSerial.value = serial
        return serial
    }
    return lastSerial.value
}
