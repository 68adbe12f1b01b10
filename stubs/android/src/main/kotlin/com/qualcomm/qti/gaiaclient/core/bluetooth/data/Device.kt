/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the device and connection types of com.qualcomm.qti.gaiaclient.core.bluetooth.data. Only the
 * members the app calls (ota/GaiaOTAManager.kt, ota/GaiaOTAConnectionSubscriber.kt).
 */
package com.qualcomm.qti.gaiaclient.core.bluetooth.data

/** A remote device the transport manager is (or was) linked to. */
class Device(val bluetoothAddress: String, val name: String? = null) {
    override fun toString(): String = "Device($bluetoothAddress)"
}

enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED }

enum class BluetoothStatus {
    /** The adapter is off or the address is not a Bluetooth address. */
    CONNECTION_FAILED,
    /** The link dropped while connected. */
    CONNECTION_LOST,
    /** After a reboot the device did not come back within the reconnection window. */
    RECONNECTION_TIME_OUT
}
