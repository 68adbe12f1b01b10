/*
 * Routes broadcasts from the BLE bridge, the recorder, the system Bluetooth adapter and BLE
 * prompts into the Compose states and navigation controller given at construction, and into fields
 * of DeviceInfoManager. Device info and snapshot broadcasts go through handleDeviceInfoUpdate and
 * then request a battery refresh whose tag records whether both battery levels arrived. Connection
 * events and classic Bluetooth changes ask SnapshotQueryGate for a fresh snapshot. Adapter
 * shutdown clears the connected UI.
 */
package com.example.dymestyandroid.ui

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavHostController
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.diag.BindAlignLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 广播接收器
 * 处理录音状态更新、开始/停止录音、BLE连接等广播
 */
class UnifiedReceiver(
    private val context: Context,
    private val lifecycleScope: CoroutineScope,
    private val isConnected: MutableState<Boolean>,
    private val version: MutableState<String>,
    private val batteryLeft: MutableState<Int>,
    private val batteryRight: MutableState<Int>,
    private val privacyLeft: MutableState<Boolean>,
    private val privacyRight: MutableState<Boolean>,
    private val showVipBindGift: MutableState<Boolean>,
    private val navController: NavHostController,
    private val recordingActive: MutableState<Boolean>,
    private val currentUserId: State<Long>,
    private val currentClassicBtConnected: State<Boolean>,
    private val blePromptName: MutableState<String>,
    private val blePromptAddress: MutableState<String>,
    private val showBlePromptDialog: MutableState<Boolean>,
    private val classicBtConnected: MutableState<Boolean>
) : BroadcastReceiver() {

    override fun onReceive(c: Context?, i: Intent?) {
        // A null intent is ignored, and any action not listed in the when below has no effect.
        if (i == null) return
        when (i.action) {
            "DEVICE_INFO_UPDATED" -> {
                val isUpdateConnected = i.getBooleanExtra("isConnected", false)
                // True if any one of the four extras is present, whatever its value, so a
                // broadcast carrying only a mac still counts as having info.
                val hadInfo =
                    i.hasExtra("batteryLeft") || i.hasExtra("batteryRight") || i.hasExtra("version") || i.hasExtra("mac")
                
                // 排查逻辑：如果广播说"已连接"但没有设备信息，主动查询快照确认
                if (isUpdateConnected && !hadInfo) {
                    Timber.tag("HomeTab").w("⚠️ DEVICE_INFO_UPDATED 说已连接但无设备信息，查询快照确认")
                    // This branch skips handleDeviceInfoUpdate, so the UI states keep their
                    // current values until the snapshot check runs.
                    lifecycleScope.launch {
                        recheckDeviceSnapshot(context)
                    }
                } else {
                    // currentUserId and currentClassicBtConnected are read here, so the values
                    // passed are those current when this broadcast is handled, not when the
                    // receiver was built.
                    handleDeviceInfoUpdate(
                        context, i, isConnected, version, batteryLeft, batteryRight,
                        privacyLeft, privacyRight, lifecycleScope,
                        currentUserId.value, currentClassicBtConnected.value, showVipBindGift
                    )
                    // 已连接时按电池是否已填充，选择不同的刷新标记
                    if (isUpdateConnected) {
                        // A missing extra and a negative value both count as no battery; for
                        // example, batteryLeft 80 with no batteryRight extra gives hasBl true,
                        // hasBr false and the after_update_no_battery tag.
                        val hasBl = i.hasExtra("batteryLeft") && (i.getIntExtra("batteryLeft", -1) >= 0)
                        val hasBr = i.hasExtra("batteryRight") && (i.getIntExtra("batteryRight", -1) >= 0)
                        if (!hasBl || !hasBr) {
                            requestBatteryRefreshIfNeeded(context, lifecycleScope, tag = "after_update_no_battery")
                        } else {
                            requestBatteryRefreshIfNeeded(context, lifecycleScope, tag = "after_update")
                        }
                    } else {
                        // A disconnected update always uses the plain after_update tag, whatever
                        // battery extras it carries.
                        requestBatteryRefreshIfNeeded(context, lifecycleScope, tag = "after_update")
                    }
                }
            }
            "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT" -> {
                handleDeviceInfoUpdate(
                    context, i, isConnected, version, batteryLeft, batteryRight,
                    privacyLeft, privacyRight, lifecycleScope,
                    currentUserId.value, currentClassicBtConnected.value, showVipBindGift
                )
                val up = i.getBooleanExtra("isConnected", false)
                val bl = i.getIntExtra("batteryLeft", -1)
                val br = i.getIntExtra("batteryRight", -1)
                // With isConnected true, batteryLeft 55 and batteryRight absent, br is -1 and the
                // no_battery tag is chosen; a disconnected snapshot always gets after_snapshot.
                if (up && (bl < 0 || br < 0)) {
                    requestBatteryRefreshIfNeeded(context, lifecycleScope, tag = "after_snapshot_no_battery")
                } else {
                    requestBatteryRefreshIfNeeded(context, lifecycleScope, tag = "after_snapshot")
                }
            }
            "com.rennorio.blebridge.ACTION_CLASSIC_BT_STATE_CHANGED" -> {
                val up = i.getBooleanExtra("extra_is_connected", false)
                // Written straight to the Compose state; a missing extra reads as disconnected.
                classicBtConnected.value = up
                Timber.tag("HomeTab").d("⏹️ 收到 蓝牙状态变更 up=$up")
                // 立即发一次快照查询
                SnapshotQueryGate.trySend(context)
            }
            "BLE_STOP_RECORD" -> {
                // Only logged; no recording state changes here.
                Timber.tag("HomeTab").d("⏹️ 收到 BLE_STOP_RECORD")
            }
            "com.example.dymestyandroid.recorder.STATE_UPDATED" -> {
                // A missing isRecording extra reads as false, marking recording inactive.
                val active = i.getBooleanExtra("isRecording", false)
                recordingActive.value = active
            }
            "com.example.dymestyandroid.recorder.RECORD_FINISHED" -> {
                // The flag comes from the rec_state preferences rather than from the intent; the
                // cast requires context to be a ComponentActivity.
                val prefs = (context as ComponentActivity)
                    .getSharedPreferences("rec_state", Context.MODE_PRIVATE)
                recordingActive.value = prefs.getBoolean("isRecording", false)
            }
            "BLE_START_RECORD" -> {
                // Navigation happens at once, while START_RECORD is sent one second later on the
                // main looper through LocalBroadcastManager, and only when the callback's own
                // context c is non-null.
                navController.navigate("createRecording")
                if (c != null) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        LocalBroadcastManager.getInstance(c).sendBroadcast(Intent("START_RECORD"))
                    }, 1000)
                }
            }
            "BLE_PROMPT_CONNECT" -> {
                // A missing name shows as Unknown and a missing address as an empty string, which
                // BindAlignLog then receives as a null mac.
                blePromptName.value = i.getStringExtra("device_name") ?: "Unknown"
                blePromptAddress.value = i.getStringExtra("device_address") ?: ""
                showBlePromptDialog.value = true
                BindAlignLog.log(
                    context = context,
                    phase = "pair_start",
                    mac = blePromptAddress.value.takeIf { it.isNotBlank() },
                    deviceName = blePromptName.value,
                    source = "app",
                    reason = "ble_pair_start"
                )
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing state extra yields ERROR, which matches neither branch, so nothing is
                // cleared.
                val system = i.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                // 只有两种状态要处理
                when (system) {

                    // 蓝牙已关闭或正在关闭
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                        // The reason string records the numeric adapter state received.
                        clearHomeTabBleDisconnectedUi(
                            context = context,
                            isConnected = isConnected,
                            version = version,
                            batteryLeft = batteryLeft,
                            batteryRight = batteryRight,
                            privacyLeft = privacyLeft,
                            privacyRight = privacyRight,
                            reason = "ACTION_STATE_CHANGED state=$system"
                        )
                    }
                }
            }

            "com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED" -> {
                // Both mac fields are overwritten only for a non-blank address, while the
                // connected flags below are set true in every case.
                val addr = i.getStringExtra("extra_ble_device_address")
                if (!addr.isNullOrBlank()) {
                    DeviceInfoManager.macAddress = addr
                    DeviceInfoManager.mac = addr
                }
                DeviceInfoManager.isConnected = true
                isConnected.value = true
                // 同步连接状态基线
                lastConnectedFlag = true
                // lastConnectedFlag and lastUiState are reset together so both agree with the
                // connection just reported.
                lastUiState = null
                // 连接事件立即查询快照
                SnapshotQueryGate.trySend(context)
                // 连接后补一次电池刷新
                requestBatteryRefreshIfNeeded(context, lifecycleScope, tag = "ble_connected")
            }
        }
    }
}
