/*
 * Reports which audio-type Bluetooth devices are currently connected over the A2DP and HEADSET
 * profiles. queryConnectedHeadsets checks the adapter, its enabled state and the permission, then
 * requests one proxy per profile. Each listener callback adds matching devices to one shared set,
 * closes its proxy and counts down a latch. A background coroutine waits on that latch for a
 * limited time and then hands the set to the callback on the main thread.
 */
package com.example.dymestyandroid.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * 蓝牙耳机查询助手
 * 通过 profile proxy 查询已连接的耳机设备
 */
object BluetoothHeadsetHelper {

    /**
     * 检查是否有 BLUETOOTH_CONNECT 权限（Android 12+）
     */
    fun hasBtConnectPermission(context: Context): Boolean {
        // Below Android 12 this runtime permission does not exist, so the check passes
        // unconditionally.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * 通过 profile proxy 查询当前已连接的耳机
     * @param context 上下文
     * @param onResult 回调参数为已连接的耳机设备集合（空集合表示无设备）
     */
    @SuppressLint("MissingPermission")
    fun queryConnectedHeadsets(context: Context, onResult: (Set<BluetoothDevice>) -> Unit) {
        // These early exits call onResult synchronously on the caller's thread, whereas the normal
        // path calls it later on the main thread.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: run {
            onResult(emptySet())
            return
        }
        if (!adapter.isEnabled) {
            onResult(emptySet())
            return
        }
        // Android 12+ 需要 BLUETOOTH_CONNECT 权限
        if (!hasBtConnectPermission(context)) {
            onResult(emptySet())
            return
        }

        val profiles = listOf(
            BluetoothProfile.A2DP,
            BluetoothProfile.HEADSET
        )

        // 用 Set 去重，避免同时在 HEADSET/A2DP 都存在的设备被重复计算
        val found = mutableSetOf<BluetoothDevice>()
        // There is one count per requested profile. Each count is released either by the
        // listener's finally block or by a failed getProfileProxy call, so await can end before
        // the timeout.
        val latch = CountDownLatch(profiles.size)

        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                try {
                    // proxy.connectedDevices 可能抛 SecurityException
                    proxy.connectedDevices?.forEach { device ->
                        val cls = device.bluetoothClass
                        // A device with no reported class is kept rather than filtered out.
                        if (cls == null ||
                            cls.deviceClass == 1028 || // AUDIO_VIDEO_WEARABLE_HEADSET
                            cls.deviceClass == 1048 || // AUDIO_VIDEO_HEADPHONES
                            cls.deviceClass == 1032 || // AUDIO_VIDEO_HANDSFREE
                            cls.deviceClass == 1056 || // AUDIO_VIDEO_CAR_AUDIO
                            cls.deviceClass == 1064    // AUDIO_VIDEO_HIFI_AUDIO
                        ) {
                            found.add(device)
                        }
                    }
                } catch (_: SecurityException) {
                    // 某些机器即使通过了 BLUETOOTH_CONNECT 检查仍可能抛出，忽略即可
                } finally {
                    // 确保关闭 proxy，防止资源泄漏
                    try {
                        adapter.closeProfileProxy(profile, proxy)
                    } catch (_: Throwable) {}
                    // Counting down in finally means a thrown SecurityException still releases
                    // this profile's count.
                    latch.countDown()
                }
            }

            override fun onServiceDisconnected(profile: Int) {}
        }

        profiles.forEach { profile ->
            try {
                adapter.getProfileProxy(context, listener, profile)
            } catch (_: Throwable) {
                // 某些设备上 getProfileProxy 可能抛异常，早退计数避免 await 拖到超时
                latch.countDown()
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                withTimeoutOrNull(1500) {
                    // If 1200 ms pass first, await returns false and that result is ignored, so a
                    // profile that has not answered simply contributes nothing. Example: A2DP
                    // answers and HEADSET never does, so after about 1.2 s the callback gets only
                    // the A2DP devices.
                    latch.await(1200, TimeUnit.MILLISECONDS)
                }
            } catch (e: Exception) {
                Timber.tag("BluetoothHeadsetHelper").e("查询失败: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                // Passes the same mutable set instance that the listeners filled, on the main
                // thread.
                onResult(found)
            }
        }
    }
}
