package com.example.dymestyandroid.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * 区分主进程与 BLE 桥接进程（manifest 中 `android:process=":ble_bridge"`）。
 */
object ProcessUtils {

    /** Suffix of the bridge process name after the package name. */
    private const val BLE_BRIDGE_PROCESS_SUFFIX = ":ble_bridge"

    @Volatile
    private var cachedProcessName: String? = null

    /** Name of the calling process, e.g. `com.rennorio.dymestyandroid:ble_bridge`; null if unknown. */
    private fun currentProcessName(context: Context): String? {
        cachedProcessName?.let { return it }
        val pkg = context.packageName
        // Every process of the app is named after the package (":ble_bridge" is appended), so any
        // other answer is not trusted and the ActivityManager is asked instead.
        val name = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null)
            ?.takeIf { it == pkg || it.startsWith("$pkg:") }
            ?: processNameFromActivityManager(context)
        if (name != null) cachedProcessName = name
        return name
    }

    /** True in the main process, whose name equals the package name. An unknown name counts as main. */
    fun isMainProcess(context: Context): Boolean {
        val name = currentProcessName(context) ?: return true
        return name == context.packageName
    }

    /** Whether the BLE-bridge process is alive now (from any process of the app). */
    fun isBleBridgeRunning(context: Context): Boolean {
        val bridgeName = context.packageName + BLE_BRIDGE_PROCESS_SUFFIX
        if (currentProcessName(context) == bridgeName) return true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val processes = am.runningAppProcesses ?: return false
        return processes.any { it.processName == bridgeName }
    }

    private fun processNameFromActivityManager(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val pid = Process.myPid()
        return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
