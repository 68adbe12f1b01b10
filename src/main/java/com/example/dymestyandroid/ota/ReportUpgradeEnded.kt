/*
 * Sends every upgrade end type, as text, to the manager's error callback, if set.
 */
package com.example.dymestyandroid.ota

import com.qualcomm.qti.libraries.upgrade.data.EndType

fun GaiaOTAManager.reportUpgradeEnded(end: EndType) {
    onErrorCallback?.invoke("Upgrade ended: $end")
}
