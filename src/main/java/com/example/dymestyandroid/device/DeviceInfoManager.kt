/*
 * Holds one process-wide set of mutable fields describing the connected device, including separate
 * left and right battery, volume and privacy values; -1 and empty strings mark an unknown value,
 * and clear() puts every field back to those defaults.
 */
package com.example.dymestyandroid.device

object DeviceInfoManager {
    var isConnected: Boolean = false
    var deviceType: String = ""
    var macAddress: String = ""
    var batteryLeft: Int = -1
    var batteryRight: Int = -1
    var version: String = ""
    var volumeLeft: Int = -1
    var volumeRight: Int = -1
    var privacyLeft: Boolean = false
    var privacyRight: Boolean = false
    var mac: String = ""

    fun clear() {
        isConnected = false
        deviceType = ""
        macAddress = ""
        batteryLeft = -1
        batteryRight = -1
        version = ""
        volumeLeft = -1
        volumeRight = -1
        privacyLeft = false
        privacyRight = false
        mac = ""
    }
}
