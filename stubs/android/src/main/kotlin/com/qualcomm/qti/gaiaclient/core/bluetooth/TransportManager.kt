/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the transport manager that GaiaClientService hands out. Only the members the app calls.
 */
package com.qualcomm.qti.gaiaclient.core.bluetooth

import android.content.Context
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device

interface TransportManager {
    /** The linked device; null while there is no link (also while the device reboots). */
    val device: Device?

    /** Starts a link to the device with this address; the outcome is published to ConnectionSubscribers. */
    fun connect(context: Context, address: String): Boolean

    /** Drops the link (and stops a pending connect). */
    fun disconnect()

    /** Links again to the last device; false when there is none or it cannot be reached yet. */
    fun reconnect(): Boolean
}
