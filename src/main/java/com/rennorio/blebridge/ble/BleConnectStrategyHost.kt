/*
 * Gives a connection strategy its host's main and timeout handlers, application context and
 * classic Bluetooth state, plus callbacks for connecting, success and the end of a connect round.
 */
package com.rennorio.blebridge.ble

import android.content.Context
import android.os.Handler

/**
 * 连接策略所需的宿主回调。
 */
internal interface BleConnectStrategyHost {
    fun mainHandler(): Handler
    fun connectionTimeoutHandler(): Handler
    fun applicationContext(): Context
    val isClassicBluetoothUp: Boolean
    fun notifyGattConnecting()
    fun notifyConnectionSuccess(address: String)
    fun markConnectRoundEnded()
}
