/*
 * Reacts to device-triggered recording broadcasts by sending the shared NavController to the
 * bridgeRecording route. For the start action it checks, in order: a navController exists,
 * RECORD_AUDIO is granted, the main process is foreground or visible, and the recording screen is
 * not already shown. Any failed check returns without navigating. The stop action only runs the
 * visibility check and then does nothing.
 */
package com.example.dymestyandroid

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.utils.isMainProcessForegroundOrVisible
import timber.log.Timber

/**
 * 全局接收器：监听“设备端触发的录音开始/停止”事件。
 *
 * - 设备端开始录音：跳转到录音中心页面
 * - 设备端停止录音：当前不处理跳转
 *
 * 该接收器不会主动停止录音。
 */
@Suppress("PrivatePropertyName")
class BridgeRecordReceiver : BroadcastReceiver() {

    private val TAG = "BleMonitor - BridgeRecordReceiver"


    override fun onReceive(context: Context, intent: Intent) {
        // The controller is read from a shared holder. When it is null, both actions are dropped,
        // including stop.
        val nav = NavControllerHolder.navController

        // 获取导航控制器，如果为空则无法执行导航，直接返回
        if (nav == null) {
            Timber.tag(TAG).w("❌ navController is null, cannot navigate")
            return
        }

        when (intent.action) {
            "com.rennorio.blebridge.action.BLE_RECORD_STARTED" -> {
                Timber.tag(TAG).i("📥 设备触发录音开始")

                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Timber.tag(TAG).w(
                        "%s",
                        "RECORD_AUDIO 未授权，不进入录音页（请从首页授予麦克风权限）",
                    )
                    return
                }

                if (!context.isMainProcessForegroundOrVisible()) return

                // 若已在 bridgeRecording 则忽略
                if (nav.currentDestination?.route == "bridgeRecording") return

                nav.navigate("bridgeRecording")
            }

            "com.rennorio.blebridge.action.BLE_RECORD_STOPPED" -> {
                if (!context.isMainProcessForegroundOrVisible()) return
            }
        }
    }
}
