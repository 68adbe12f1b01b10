/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the upgrade helper. Only the members the app calls.
 */
package com.qualcomm.qti.gaiaclient.core.upgrade

import android.content.Context

interface UpgradeHelper {
    /** Sends the image to the linked device; states, progress and the end go to UpgradeSubscribers. */
    fun startUpgrade(context: Context, image: ByteArray)

    /** Asks the running upgrade to stop; it ends ABORTED. */
    fun abort()
}
