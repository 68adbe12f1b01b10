/*
 * Reaches a Bluetooth SCO controller in the host app by reflection, calling static methods on the
 * class named by CONTROLLER with the application context. Both start paths first ask canStart and
 * return false without a call when it says no; stopHardBlocking has no such gate. Any reflective
 * failure is logged and turned into false or a no-op.
 */
package com.rennorio.blebridge.audio

import android.content.Context
import timber.log.Timber

/**
 * 通过反射调用 **宿主 App** 的 [com.example.dymestyandroid.audio.BluetoothScoController]，
 * 避免本模块对主进程强依赖；宿主实现 `startBlocking` / `stopHardBlocking` 后生效。
 */
object BridgeScoHelper {
    private const val TAG = "BridgeScoHelper"
    private const val CONTROLLER = "com.example.dymestyandroid.audio.BluetoothScoController"

    fun canStart(): Boolean =
        try {
            val c = Class.forName(CONTROLLER)
            // invoke with a null receiver reaches only a static method; a null or non-Boolean
            // result becomes false.
            c.getMethod("canStart").invoke(null) as? Boolean ?: false
        } catch (e: Exception) {
            Timber.tag(TAG).w("canStart reflection failed: ${e.message}")
            // When the class or method can't be found, canStart answers true, so the start method
            // goes on to its own lookup, which throws again and returns false.
            true
        }

    fun startBlocking(context: Context): Boolean {
        if (!canStart()) return false
        return try {
            val c = Class.forName(CONTROLLER)
            val m = c.getMethod("startBlocking", Context::class.java)
            m.invoke(null, context.applicationContext) as? Boolean ?: false
        } catch (e: Exception) {
            Timber.tag(TAG).w("startBlocking reflection failed: ${e.message}")
            false
        }
    }

    /**
     * 反射调用主应用 [com.example.dymestyandroid.audio.BluetoothScoController.startAndAwaitReadyBlocking]；
     * 反射失败时返回 false。
     */
    fun startAndAwaitReadyBlocking(context: Context, timeoutMs: Long = 2800L): Boolean {
        if (!canStart()) return false
        return try {
            val c = Class.forName(CONTROLLER)
            // Long.TYPE is the primitive long, so this lookup matches a long parameter and not a
            // boxed Long.
            val m = c.getMethod(
                "startAndAwaitReadyBlocking",
                Context::class.java,
                java.lang.Long.TYPE,
            )
            m.invoke(null, context.applicationContext, timeoutMs) as? Boolean ?: false
        } catch (e: Exception) {
            Timber.tag(TAG).w("startAndAwaitReadyBlocking reflection failed: ${e.message}")
            false
        }
    }

    fun stopHardBlocking(context: Context) {
        try {
            val c = Class.forName(CONTROLLER)
            val m = c.getMethod("stopHardBlocking", Context::class.java)
            m.invoke(null, context.applicationContext)
        } catch (e: Exception) {
            Timber.tag(TAG).w("stopHardBlocking reflection failed: ${e.message}")
        }
    }
}
