/*
 * Forwards an upgrade failure as text to the manager's error callback when executed, if set.
 */
package com.example.dymestyandroid.ota

import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail

class OnUpgradeErrorAction(private val manager: GaiaOTAManager, private val error: UpgradeFail) {
    fun execute() {
        manager.onErrorCallback?.invoke("Upgrade error: $error")
    }
}
