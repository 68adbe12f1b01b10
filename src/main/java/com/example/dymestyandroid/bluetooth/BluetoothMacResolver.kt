/*
 * Picks the Bluetooth MAC address to target for an OTA update by trying sources in a fixed order
 * and returning the first one that normalizes to a non-blank value. The sources are cached BLE
 * state, the live GATT connection, device info fields, connected classic headsets named Rennorio,
 * bonded Rennorio devices, and then any connected headset.
 */
package com.example.dymestyandroid.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.rennorio.blebridge.ble.BleConnectionManager
import com.example.dymestyandroid.device.DeviceInfoManager
import java.util.Locale
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * OTA / BLE 升级用 MAC 解析。
 *
 * 优先级：
 * 1. ble_state 中缓存的 BLE GATT 已连接 MAC
 * 2. BleConnectionManager / DeviceInfoManager 中的 MAC
 * 3. 经典蓝牙当前已连接的 Rennorio 设备
 * 4. 系统「已配对」蓝牙中的 Rennorio 设备
 * 5. 任一经典蓝牙已连接设备
 */
object BluetoothMacResolver {

    private const val TAG = "BluetoothMacResolver"

    const val RENNORIO_DEVICE_NAME = "Rennorio AI Glasses"

    /**
     * Trims and upper-cases with the root locale so results do not depend on the device language;
     * for example " aa:bb " becomes "AA:BB", and null or all-whitespace input becomes null.
     */
    fun normalize(mac: String?): String? =
        mac?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    /** 在 [DeviceInfoManager] 判定已连接时，从 ble_state 读取已连接 MAC */
    fun resolveConnectedBleMacFromSp(context: Context): String? {
        // The cached preferences are consulted only while DeviceInfoManager reports a connection,
        // so a leftover value is ignored when disconnected.
        if (!DeviceInfoManager.isConnected) return null
        val sp = context.applicationContext
            .getSharedPreferences("ble_state", Context.MODE_PRIVATE)
        // Prefers the ble_connected_mac key and falls back to the mac key only when the first is
        // missing or blank.
        return normalize(sp.getString("ble_connected_mac", null))
            ?: normalize(sp.getString("mac", null))
    }

    /**
     * 解析 OTA 目标 MAC。
     * @return null 表示无法解析
     */
    suspend fun resolveForOta(context: Context): String? {
        val spBleMac = resolveConnectedBleMacFromSp(context)
        if (spBleMac != null) {
            Timber.tag(TAG).i("OTA MAC 来源: ble_state GATT=$spBleMac")
            return spBleMac
        }

        normalize(BleConnectionManager.getConnectedDeviceAddress())?.let {
            Timber.tag(TAG).d("OTA MAC 来源: BleConnectionManager GATT=$it")
            return it
        }

        normalize(DeviceInfoManager.mac)?.let {
            Timber.tag(TAG).d("OTA MAC 来源: DeviceInfoManager.mac=$it")
            return it
        }
        normalize(DeviceInfoManager.macAddress)?.let {
            Timber.tag(TAG).d("OTA MAC 来源: DeviceInfoManager.macAddress=$it")
            return it
        }

        // Queried once and reused for both the Rennorio-name match and the final any-device
        // fallback.
        val headsets = queryConnectedHeadsetsSuspend(context)
        pickRennorioDevice(headsets)?.let { device ->
            val mac = normalize(device.address)
            Timber.tag(TAG).i("OTA MAC 来源: 经典蓝牙已连接 Rennorio 设备 $mac")
            return mac
        }

        pickBondedRennorio(context)?.let { device ->
            val mac = normalize(device.address)
            Timber.tag(TAG).i("OTA MAC 来源: 已配对 Rennorio 设备 $mac")
            return mac
        }

        // 最后兜底：任一经典蓝牙已连接设备
        headsets.firstOrNull()?.let { device ->
            val mac = normalize(device.address)
            Timber.tag(TAG).w("OTA MAC 来源: 经典蓝牙已连接音频设备（非 Rennorio 名称）$mac")
            return mac
        }

        Timber.tag(TAG).e("无法解析 OTA MAC：无 BLE 连接缓存且经典蓝牙无可用设备")
        return null
    }

    private fun pickBondedRennorio(context: Context): BluetoothDevice? {
        // Without the Bluetooth connect permission, bonded devices are not read and this step
        // yields null.
        if (!BluetoothHeadsetHelper.hasBtConnectPermission(context)) return null
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
        return adapter.bondedDevices?.firstOrNull { device ->
            device.name == RENNORIO_DEVICE_NAME
        }
    }

    /**
     * Name comparison is exact and case-sensitive, and the first match in the set's iteration
     * order wins.
     */
    private fun pickRennorioDevice(devices: Set<BluetoothDevice>): BluetoothDevice? =
        devices.firstOrNull { device ->
            device.name == RENNORIO_DEVICE_NAME
        }

    private suspend fun queryConnectedHeadsetsSuspend(context: Context): Set<BluetoothDevice> =
        withTimeoutOrNull(2000L) {
            suspendCancellableCoroutine { cont ->
                BluetoothHeadsetHelper.queryConnectedHeadsets(context) { devices ->
                    if (cont.isActive) {
                        cont.resume(devices) {}
                    }
                }
            }
        } ?: emptySet()

}
