/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the connection and upgrade subscribers. Only the members the app implements.
 */
package com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers

import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import com.qualcomm.qti.libraries.upgrade.data.EndType

interface ConnectionSubscriber : Subscriber {
    fun onConnectionStateChanged(device: Device, state: ConnectionState)
    fun onConnectionError(device: Device, reason: BluetoothStatus)
}

interface UpgradeSubscriber : Subscriber {
    fun onUpgradeState(state: UpgradeState)
    /** Upload progress in percent, 0.0..100.0. */
    fun onUploadProgress(percentage: Double)
    fun onUpgradeEnd(endType: EndType)
    fun onUpgradeError(fail: UpgradeFail)
}
