/*
 * The home tab of the main screen: the glasses card (battery, privacy, firmware dot, or the
 * connect entry while no glasses are connected), the AI feature entries (meeting recording,
 * translation, voice assistant, schedule), the phone loss alert and the user guide, with the
 * message and help entries at the top. HomeTabReceiver keeps the device, recording and BLE prompt
 * states current from broadcasts; the BLE connect prompt, the VIP gift dialogs and the session
 * check live here as well.
 */
package com.example.dymestyandroid.ui

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.DeviceSyncReq
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.diag.BindAlignLog
import com.example.dymestyandroid.ota.FirmwareUpdateChecker
import com.example.dymestyandroid.storage.LossPrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.error
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.BleBridgeHelper
import com.example.dymestyandroid.utils.ClassicBtPlaybackStatus
import com.example.dymestyandroid.utils.ProcessUtils
import com.rennorio.blebridge.rec.RecordingService as BridgeRecordingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** 首页设备卡显示的设备名（与设备信息页一致）。 */
private const val GLASSES_DEVICE_NAME = "Rennorio AI Glasses"

/**
 * File-private; data-class equality compares all six fields, so any changed field is unequal.
 */
private data class DeviceUiState(
    val connected: Boolean,
    val version: String,
    val bl: Int,
    val br: Int,
    val pl: Boolean,
    val pr: Boolean
)

/** 上一次写入首页的连接状态（连接/断开切换的基线）。 */
private var lastConnectedFlag = false

/** 上一次写入首页的设备状态；与新状态相同时不再重复写入。 */
private var lastUiState: DeviceUiState? = null

/** 已同步到服务端的「用户|设备」；同一设备每个进程只同步一次，失败后清空以便重试。 */
private var lastSyncedDeviceKey: String? = null

/** 冷启动后只恢复一次未完成的上传，切回首页不再重复提交。 */
private var uploadsResumedThisLaunch = false


/*
 * Routes broadcasts from the BLE bridge, the recorder, the system Bluetooth adapter and BLE
 * prompts into the Compose states and navigation controller given at construction, and into fields
 * of DeviceInfoManager. Device info and snapshot broadcasts go through handleDeviceInfoUpdate and
 * then request a battery refresh whose tag records whether both battery levels arrived. Connection
 * events and classic Bluetooth changes ask SnapshotQueryGate for a fresh snapshot. Adapter
 * shutdown clears the connected UI.
 */
/**
 * 广播接收器
 * 处理录音状态更新、开始/停止录音、BLE连接等广播
 */
class HomeTabReceiver(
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

    /**
     * Both registrations made by HomeTab, the context one and the LocalBroadcastManager one,
     * deliver to this method, so DEVICE_INFO_UPDATED is handled the same way whichever path sends
     * it. Work uses the constructor's context; the callback's own c is used only for the delayed
     * START_RECORD broadcast.
     */
    override fun onReceive(c: Context?, i: Intent?) {
        // A null intent is ignored, and any action not listed in the when below has no effect.
        if (i == null) return
        // Actions match by exact string with no else branch, so an action handled here only
        // arrives if HomeTab also lists it in one of its two IntentFilters.
        when (i.action) {
            "DEVICE_INFO_UPDATED" -> {
                // A missing isConnected extra reads as false here, unlike handleDeviceInfoUpdate,
                // which falls back to DeviceInfoManager.isConnected. So a broadcast with no extras
                // takes the else branch and then the disconnected after_update tag.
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
                        // The recheck runs in the lifecycle owner's scope and suspends 300 ms
                        // between its two sends; if that scope is cancelled during the wait, the
                        // second send is not made.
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
                        // Both tags lead to the same call, and the tag only changes the logged
                        // text. requestBatteryRefreshIfNeeded reads DeviceInfoManager, already
                        // updated by handleDeviceInfoUpdate above, and returns early when both
                        // sides are above zero.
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
                // Unlike DEVICE_INFO_UPDATED, a snapshot is always applied, even when it says
                // connected and carries nothing else; missing fields then keep the
                // DeviceInfoManager values.
                handleDeviceInfoUpdate(
                    context, i, isConnected, version, batteryLeft, batteryRight,
                    privacyLeft, privacyRight, lifecycleScope,
                    currentUserId.value, currentClassicBtConnected.value, showVipBindGift
                )
                // These are read straight from the intent after the merge. A missing isConnected
                // here counts as disconnected, even if handleDeviceInfoUpdate kept a connected
                // value from DeviceInfoManager.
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
                // This action uses its own extra key, extra_is_connected, not the isConnected key
                // of the device info broadcasts.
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
                // The recording card changes only through this state; the initial value is seeded
                // in HomeTab from the rec_state preferences.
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
                navController.navigate("bridgeRecording")
                if (c != null) {
                    // The Handler is not tied to the composition or to the receiver's
                    // registration, so START_RECORD is still sent a second later even if the home
                    // tab has been left in the meantime.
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
                // A second prompt while the dialog is open overwrites name and address, so the
                // dialog and its approve button work on the latest device.
                showBlePromptDialog.value = true
                // The log takes the values just written to the states, so it matches what the
                // dialog shows.
                BindAlignLog.log(
                    context = context,
                    event = "pair_start",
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
                // DeviceInfoManager.isConnected is set before requestBatteryRefreshIfNeeded below,
                // so that check passes, and a request goes out if either stored battery is still 0
                // or below.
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

/**
 * 设备信息更新 / 状态快照 → 首页状态与 DeviceInfoManager。
 * 广播缺少的字段沿用 DeviceInfoManager 的当前值（BleManager 的本地广播不带 extras）。
 * 状态与上次写入相同则直接返回；已连接时把设备同步到服务端，BLE 未连而经典蓝牙在线时请求对齐。
 */
private fun handleDeviceInfoUpdate(
    context: Context,
    intent: Intent,
    isConnected: MutableState<Boolean>,
    version: MutableState<String>,
    batteryLeft: MutableState<Int>,
    batteryRight: MutableState<Int>,
    privacyLeft: MutableState<Boolean>,
    privacyRight: MutableState<Boolean>,
    scope: CoroutineScope,
    userId: Long,
    classicBtConnected: Boolean,
    showVipBindGift: MutableState<Boolean>
) {
    // Each field comes from the intent only when its extra is present, otherwise from
    // DeviceInfoManager. For example, an intent carrying only batteryLeft 70 changes bl to 70 and
    // leaves the other five values as DeviceInfoManager holds them.
    val connected = if (intent.hasExtra("isConnected")) {
        intent.getBooleanExtra("isConnected", false)
    } else {
        DeviceInfoManager.isConnected
    }
    // A blank version never erases a known one.
    val ver = intent.getStringExtra("version")?.takeIf { it.isNotBlank() } ?: DeviceInfoManager.version
    // A present extra replaces the stored battery whatever its value, including -1 or 0; only an
    // absent extra keeps the old value.
    val bl = if (intent.hasExtra("batteryLeft")) intent.getIntExtra("batteryLeft", -1) else DeviceInfoManager.batteryLeft
    val br = if (intent.hasExtra("batteryRight")) intent.getIntExtra("batteryRight", -1) else DeviceInfoManager.batteryRight
    val pl = if (intent.hasExtra("privacyLeft")) intent.getBooleanExtra("privacyLeft", false) else DeviceInfoManager.privacyLeft
    val pr = if (intent.hasExtra("privacyRight")) intent.getBooleanExtra("privacyRight", false) else DeviceInfoManager.privacyRight
    // The mac is written before the apply block, so maybeSyncDeviceToServer further down sees the
    // mac from this same broadcast.
    intent.getStringExtra("mac")?.takeIf { it.isNotBlank() }?.let {
        DeviceInfoManager.macAddress = it
        DeviceInfoManager.mac = it
    }
    // DeviceInfoManager is written on every call, even when the comparison below skips the UI, so
    // it always holds the latest merged values.
    DeviceInfoManager.apply {
        this.isConnected = connected
        this.version = ver
        this.batteryLeft = bl
        this.batteryRight = br
        this.privacyLeft = pl
        this.privacyRight = pr
    }

    val state = DeviceUiState(connected, ver, bl, br, pl, pr)
    // lastUiState is file-level and shared by every receiver. HomeTab's first-entry effect, the
    // BLE connected action and adapter shutdown reset it to null, after which the next call writes
    // all six states. A change on one side, say battery 80 to 79, also rewrites all six.
    if (state != lastUiState) {
        lastUiState = state
        isConnected.value = connected
        version.value = ver
        batteryLeft.value = bl
        batteryRight.value = br
        privacyLeft.value = pl
        privacyRight.value = pr
        Timber.tag("HomeTab").d("📥 device conn=$connected ver='$ver' L=$bl R=$br privacyL=$pl privacyR=$pr")
    }

    // 断开 → 连接：补一次快照，拿到完整设备信息
    if (connected && !lastConnectedFlag) {
        // The BLE connected action also sets lastConnectedFlag true, so a connected update that
        // follows it sends no extra snapshot query from here.
        SnapshotQueryGate.trySend(context)
    }
    // This is written after the check, so the comparison above sees the previous call's value. A
    // disconnected update resets it to false, and the next connect queries again.
    lastConnectedFlag = connected

    if (connected) {
        // This is called on every connected update, not only on transitions;
        // maybeSyncDeviceToServer skips repeats itself through lastSyncedDeviceKey.
        maybeSyncDeviceToServer(context, scope, userId, showVipBindGift)
    } else if (classicBtConnected) {
        // 经典蓝牙在线而 BLE 未连：请桥接进程按经典连接对齐 BLE
        BleSyncRequestGate.trySend(context)
    }
}

/**
 * 把已连接的眼镜同步到服务端（/api/device/sync/v2）；首次绑定获赠 30 天会员时记下待提示标记并弹出赠送弹窗。
 */
private fun maybeSyncDeviceToServer(
    context: Context,
    scope: CoroutineScope,
    userId: Long,
    showVipBindGift: MutableState<Boolean>
) {
    // macAddress is preferred and mac is the fallback; every write in this file sets both to the
    // same address.
    val mac = DeviceInfoManager.macAddress.ifBlank { DeviceInfoManager.mac }
    val version = DeviceInfoManager.version
    // 用户、MAC、固件版本齐全才同步
    if (userId <= 0L || mac.isBlank() || version.isBlank()) return
    // The key leaves out the version, so a firmware change on the same glasses for the same user
    // is not synced again in this process. For user 12 and mac M the key is "12|M".
    val key = "$userId|$mac"
    if (key == lastSyncedDeviceKey) return
    // The key is stored before the request starts, so connected updates arriving during the
    // request stop at the equality check instead of sending a second sync.
    lastSyncedDeviceKey = key
    // The request runs on Dispatchers.IO in the scope passed in, which from the receiver is the
    // lifecycle owner's scope.
    scope.launch(Dispatchers.IO) {
        try {
            val request = DeviceSyncReq(
                uid = userId,
                deviceName = GLASSES_DEVICE_NAME,
                version = version,
                uniqueId = mac,
                model = DeviceInfoManager.deviceType
            )
            // A non-200 code and a thrown exception both clear the key, so the next connected
            // update for the same user and mac tries again.
            val response = handle(ApiProvider.service.deviceSyncV2(request))
            if (response.code != 200) {
                Timber.tag("HomeTab").w("⚠️ 设备同步失败: code=${response.code} msg=${response.message}")
                lastSyncedDeviceKey = null
                return@launch
            }
            Timber.tag("HomeTab").d("✅ 设备已同步: uid=$userId mac=$mac ver=$version")
            // Only an explicit true continues; null data or false do nothing more. The pending
            // flag is stored first, and HomeTab's user-keyed effect reads it through
            // isPendingBindVipGift, so the gift can still be raised on a later composition.
            if (response.data?.grantedFirstBindTrial30d == true) {
                UserPrefs.setPendingBindVipGift(context, true)
                scope.launch(Dispatchers.Main) {
                    // The lambda object is built with showVipBindGift and invoked on
                    // Dispatchers.Main, with the new coroutine's scope as its argument.
                    HomeTabMaybeSyncDeviceToServerLambda(showVipBindGift).invoke(this)
                }
            }
        } catch (e: Exception) {
            Timber.tag("HomeTab").e(e, "%s", "❌ 设备同步异常")
            lastSyncedDeviceKey = null
        }
    }
}

/**
 * 已连接但电量未到（任一侧 ≤ 0）时，请桥接进程下发一次电量查询；tag 记录触发来源，节流由桥接服务负责。
 */
private fun requestBatteryRefreshIfNeeded(context: Context, scope: CoroutineScope, tag: String) {
    // Callers update DeviceInfoManager before calling, so an update that reports a disconnect
    // never requests battery.
    if (!DeviceInfoManager.isConnected) return
    // Zero counts as unknown, like -1: L 0 with R 90 still sends a request, while L 5 with R 90
    // returns here.
    if (DeviceInfoManager.batteryLeft > 0 && DeviceInfoManager.batteryRight > 0) return
    scope.launch {
        Timber.tag("HomeTab").d("🔋 请求电量 tag=$tag L=${DeviceInfoManager.batteryLeft} R=${DeviceInfoManager.batteryRight}")
        try {
            // Any exception from starting the bridge service is logged with the tag and not
            // rethrown, so a failed request never reaches the broadcast handling.
            val intent = Intent(context, BridgeRecordingService::class.java)
                .setAction(BridgeRecordingService.ACTION_REQUEST_BATTERY)
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            Timber.tag("HomeTab").w(e, "%s", "⚠️ 电量请求发送失败 tag=$tag")
        }
    }
}

/** 广播说已连接却没带设备信息：查询两次快照（间隔 300 ms）确认真实状态。 */
private suspend fun recheckDeviceSnapshot(context: Context) {
    // Both queries go through SnapshotQueryGate.trySend; this function sends nothing itself and
    // returns after the second call.
    SnapshotQueryGate.trySend(context)
    delay(300)
    SnapshotQueryGate.trySend(context)
}

/** 系统蓝牙关闭：首页回到未连接状态，并清空 DeviceInfoManager 的连接与电量。 */
private fun clearHomeTabBleDisconnectedUi(
    context: Context,
    isConnected: MutableState<Boolean>,
    version: MutableState<String>,
    batteryLeft: MutableState<Int>,
    batteryRight: MutableState<Int>,
    privacyLeft: MutableState<Boolean>,
    privacyRight: MutableState<Boolean>,
    reason: String
) {
    // This runs only for STATE_OFF and STATE_TURNING_OFF. Version and mac stay in
    // DeviceInfoManager, so the version state below keeps its last text and the log can still
    // carry the mac.
    Timber.tag("HomeTab").w("🔌 蓝牙已关闭，清空首页连接状态: $reason")
    DeviceInfoManager.isConnected = false
    DeviceInfoManager.batteryLeft = -1
    DeviceInfoManager.batteryRight = -1
    DeviceInfoManager.privacyLeft = false
    DeviceInfoManager.privacyRight = false
    // The Compose states are written directly, bypassing the lastUiState comparison. lastUiState
    // is then nulled, so the next device update writes all states again.
    isConnected.value = false
    version.value = DeviceInfoManager.version
    batteryLeft.value = -1
    batteryRight.value = -1
    privacyLeft.value = false
    privacyRight.value = false
    // With the flag false, the next connected update counts as a disconnect-to-connect change and
    // sends a snapshot query.
    lastConnectedFlag = false
    lastUiState = null
    BindAlignLog.log(
        context = context,
        event = "disconnect",
        mac = DeviceInfoManager.macAddress.takeIf { it.isNotBlank() },
        source = "app",
        reason = reason
    )
}

/** 电量百分比 → 电池图标（b_10 最低 … b_40 满格）；未上报时取最低格。 */
private fun batteryIconRes(percent: Int): Int {
    // Order matters: index 0 must be the emptiest icon. At 50%, (50*6+50)/100 = 3, giving b_25; at
    // 100%, 650/100 = 6, giving b_40; -1 is coerced to 0 and gives b_10.
    val icons = listOf(
        R.drawable.b_10, R.drawable.b_15, R.drawable.b_20, R.drawable.b_25,
        R.drawable.b_30, R.drawable.b_35, R.drawable.b_40
    )
    // Rounds onto the seven steps: 0-8 → b_10, 9-24 → b_15, …, 92-100 → b_40.
    val index = (percent.coerceIn(0, 100) * (icons.size - 1) + 50) / 100
    return icons[index]
}

/*
 * Stateful home tab. It seeds the device states from DeviceInfoManager, registers HomeTabReceiver
 * with the activity (bridge, recorder and adapter broadcasts) and with LocalBroadcastManager
 * (BleManager's prompt, record and info broadcasts) for as long as the tab is shown, and refreshes
 * the unread flag, the firmware check and the device snapshot on every resume.
 */
@Composable
fun HomeTab(modifier: Modifier = Modifier, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The receiver's coroutines use this owner's lifecycleScope, while the first-entry effect and
    // the dialogs use the composition scope from rememberCoroutineScope.
    val lifecycleOwner = LocalLifecycleOwner.current

    // collectAsState starts at null, so currentUserId reads 0 until the first user value arrives.
    val userState = remember { UserPrefs.observeUser(context) }.collectAsState(null)
    // The receiver reads the id when a broadcast arrives, so it always sees the current user.
    val currentUserId = remember { derivedStateOf { userState.value?.id ?: 0L } }
    // This starts as true. The login check below reads isLoggedIn again with first() rather than
    // using this value; a change in this value only restarts that check.
    val loggedIn by remember { UserPrefs.isLoggedIn(context) }.collectAsState(true)

    // ==== 设备状态（先取 DeviceInfoManager 的当前值，广播到达后更新）====
    val isConnected = remember { mutableStateOf(DeviceInfoManager.isConnected) }
    val version = remember { mutableStateOf(DeviceInfoManager.version) }
    val batteryLeft = remember { mutableStateOf(DeviceInfoManager.batteryLeft) }
    val batteryRight = remember { mutableStateOf(DeviceInfoManager.batteryRight) }
    val privacyLeft = remember { mutableStateOf(DeviceInfoManager.privacyLeft) }
    val privacyRight = remember { mutableStateOf(DeviceInfoManager.privacyRight) }
    // It is seeded from ClassicBtPlaybackStatus once; afterwards only the classic Bluetooth
    // broadcast in the receiver changes it.
    val classicBtConnected = remember { mutableStateOf(ClassicBtPlaybackStatus.isOnline(context)) }
    // The bridge process is checked once at first composition; later it changes only through
    // recheckBleBridgeAlive in the first-entry effect, which receives this state.
    val bleBridgeAlive = remember { mutableStateOf(ProcessUtils.isBleBridgeRunning(context)) }
    // This reads the same rec_state key that RECORD_FINISHED reads, so the card starts in the
    // state the recorder last saved.
    val recordingActive = remember {
        mutableStateOf(
            context.getSharedPreferences("rec_state", Context.MODE_PRIVATE).getBoolean("isRecording", false)
        )
    }

    // ==== BLE 连接提示、VIP 赠送、未读消息 ====
    val blePromptName = remember { mutableStateOf("") }
    val blePromptAddress = remember { mutableStateOf("") }
    val showBlePromptDialog = remember { mutableStateOf(false) }
    // It is raised by the server sync's first-bind grant or by the stored pending flag; only the
    // gift dialog's callback sets it back to false.
    val showVipBindGift = remember { mutableStateOf(false) }
    // It is filled only from the stored pending register flag, once a user id above zero is
    // present.
    val showVipRegisterGift = remember { mutableStateOf(false) }
    // It is refreshed on every resume by refreshUnreadOnResume and only changes the message icon.
    val hasUnreadMessage = remember { mutableStateOf(false) }

    // FirmwareUpdateChecker.onHomeAppeared runs on each resume; the card's red dot reads
    // updateAvailable from this state.
    val firmwareUi by FirmwareUpdateChecker.ui.collectAsState()
    // Until stored settings arrive, the defaults of LossPrefs.Settings() decide which loss icon is
    // shown.
    val lossSettings by remember { LossPrefs.observe(context) }.collectAsState(LossPrefs.Settings())

    // 连接眼镜需要蓝牙运行时权限（Android 12+），回到首页时缺少则申请
    EnsureBluetoothRuntimePermissionOnResume()

    // 数据分析：进入首页上报 enter_page，离开时上报 leave_page
    DisposableEffect(Unit) {
        // enter_page is logged each time this composable enters composition.
        // LeavePageEffect(context) is the block's last expression, so it supplies the effect's
        // dispose result.
        ModuleAnalytics.logApp(context, "enter_page", "HomeViewController")
        LeavePageEffect(context)
    }

    // The receiver is keyed only on context, so a different NavHostController or lifecycle owner
    // on recomposition does not rebuild it. The same classicBtConnected state fills both the
    // read-only and the writable classic parameter, so the receiver's write shows in its next
    // read.
    val homeTabReceiver = remember(context) {
        HomeTabReceiver(
            context, lifecycleOwner.lifecycleScope, isConnected, version, batteryLeft, batteryRight,
            privacyLeft, privacyRight, showVipBindGift, navController, recordingActive, currentUserId,
            classicBtConnected, blePromptName, blePromptAddress, showBlePromptDialog, classicBtConnected
        )
    }
    // 桥接进程、录音服务与系统蓝牙的广播（同 uid 的跨进程广播也能收到）
    DisposableEffect(homeTabReceiver) {
        val filter = IntentFilter().apply {
            addAction("DEVICE_INFO_UPDATED")
            addAction("com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT")
            addAction("com.rennorio.blebridge.ACTION_CLASSIC_BT_STATE_CHANGED")
            addAction("com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED")
            addAction("com.example.dymestyandroid.recorder.STATE_UPDATED")
            addAction("com.example.dymestyandroid.recorder.RECORD_FINISHED")
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        // The receiver is registered not exported on the composition's context.
        // BroadcastReceiverDisposable(context, homeTabReceiver) is returned as the effect's
        // dispose result.
        ContextCompat.registerReceiver(context, homeTabReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        Timber.tag("HomeTab").d("✅ 注册统一广播接收器")
        BroadcastReceiverDisposable(context, homeTabReceiver)
    }
    // BleManager / JKBleManager 的进程内广播（连接提示、开始录音、设备信息变化）
    DisposableEffect(homeTabReceiver) {
        val localFilter = IntentFilter().apply {
            // DEVICE_INFO_UPDATED is in both filters, so it is accepted whether sent through the
            // context or through LocalBroadcastManager. The prompt and record actions are accepted
            // only through LocalBroadcastManager.
            addAction("DEVICE_INFO_UPDATED")
            addAction("BLE_PROMPT_CONNECT")
            addAction("BLE_START_RECORD")
            addAction("BLE_STOP_RECORD")
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(homeTabReceiver, localFilter)
        // The receiver is unregistered when homeTabReceiver changes or the tab leaves composition.
        onDispose { localBroadcastManager.unregisterReceiver(homeTabReceiver) }
    }

    // 首次进入：拉起桥接进程、查询设备快照、冷启动恢复上传
    LaunchedEffect(Unit) {
        // 本次的状态取自 DeviceInfoManager，去重基线随之重置
        lastUiState = null
        // This effect runs once per entry into composition. lastUiState was nulled just above, so
        // the first device update after entry writes the UI even if it equals an earlier state.
        SnapshotQueryGate.trySend(context)
        // This uses the composition scope, so a battery request not yet started is cancelled if
        // the tab leaves composition first.
        requestBatteryRefreshIfNeeded(context, scope, tag = "home_enter")
        // This runs only when the bridge looked dead at first composition; ensureBleBridgeRunning
        // is followed by recheckBleBridgeAlive, which updates bleBridgeAlive.
        if (!bleBridgeAlive.value) {
            BleBridgeHelper.ensureBleBridgeRunning(context)
            recheckBleBridgeAlive(context, bleBridgeAlive)
        }
        // The flag is file-level, so leaving and re-entering the tab does not resume uploads
        // again; only a new process resets it.
        if (!uploadsResumedThisLaunch) {
            uploadsResumedThisLaunch = true
            resumeUploadsAfterLaunch()
        }
    }

    // 每次回到前台：未读消息、固件检查、设备快照
    LaunchedEffect(lifecycleOwner) {
        // The block starts each time the owner reaches RESUMED and is cancelled when it drops
        // below, so the three calls repeat on every return to the foreground.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            FirmwareUpdateChecker.onHomeAppeared(context)
            SnapshotQueryGate.trySend(context)
            refreshUnreadOnResume(context, hasUnreadMessage)
        }
    }

    // 待提示的注册 / 绑定赠送会员（登录、首次绑定时写入；进程被杀后仍会补弹）
    LaunchedEffect(currentUserId.value) {
        // This reruns whenever the user id changes, and 0 means no user. The register gift can be
        // set to false here, but the bind gift is only ever raised, so a dialog opened by the sync
        // stays open.
        if (currentUserId.value <= 0L) return@LaunchedEffect
        showVipRegisterGift.value = UserPrefs.isPendingRegisterVipGift(context)
        if (UserPrefs.isPendingBindVipGift(context)) {
            showVipBindGift.value = true
        }
    }

    // 登录校验：token 不在时清空本地会话并回到登录页
    LaunchedEffect(loggedIn) {
        // 等 DataStore 与 TokenManager 稳定后再判断，避免刚登录时误跳
        delay(200)
        // With a token present nothing happens. Otherwise the stored logged-in flag picks expiry
        // or logout cleanup, and both paths then navigate to login.
        if (TokenManager.hasToken()) return@LaunchedEffect
        if (UserPrefs.isLoggedIn(context).first()) {
            // 本地仍有用户而 token 已失效：按过期处理
            Timber.tag("HomeTab").w("⚠️ Token 已失效，清空本地会话并跳转登录页")
            clearLocalSessionAfterExpiry(context)
        } else {
            Timber.tag("HomeTab").w("⚠️ 用户已退出登录，清空本地会话并跳转登录页")
            clearLocalSessionAfterLogout(context)
        }
        // popUpTo(0) with inclusive removes every destination from the back stack, so Back cannot
        // return to the home tab.
        navController.navigate("login") {
            popUpTo(0) { inclusive = true }
        }
    }

    // reconnecting is true only while classic Bluetooth is up and the bridge was seen alive, and
    // the card uses it only while isConnected is false. Every route opens with launchSingleTop.
    HomeTabContent(
        modifier = modifier,
        isConnected = isConnected.value,
        version = version.value,
        batteryLeft = batteryLeft.value,
        batteryRight = batteryRight.value,
        privacyLeft = privacyLeft.value,
        privacyRight = privacyRight.value,
        reconnecting = classicBtConnected.value && bleBridgeAlive.value,
        firmwareUpdateAvailable = firmwareUi.updateAvailable,
        recordingActive = recordingActive.value,
        lossAlertEnabled = lossSettings.enabled,
        hasUnreadMessage = hasUnreadMessage.value,
        onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } }
    )

    // BLE 发现新设备：用户确认后由 BleManager 连接
    if (showBlePromptDialog.value) {
        // The empty onDismissRequest ignores dismiss requests, so the dialog closes only through
        // its two buttons.
        GlassDialogScaffold(onDismissRequest = {}) {
            GlassDialogTitle(text = stringResource(R.string.app_connect_glasses))
            Text(
                text = blePromptName.value,
                color = textPrimary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 20.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel broadcasts BLE_CANCEL_APPROVE locally and hides the dialog; the name and
                // address states keep their values.
                TextButton(onClick = {
                    // 拒绝：BleManager 重新扫描，同一设备下次仍可提示
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("BLE_CANCEL_APPROVE"))
                    showBlePromptDialog.value = false
                }) {
                    Text(stringResource(R.string.common_cancel), color = textSecondary)
                }
                // BleApproveButton receives the address, name and visibility states, so it acts on
                // the device currently shown.
                BleApproveButton(context, blePromptAddress, blePromptName, showBlePromptDialog)
            }
        }
    }

    // 注册赠送先于绑定赠送；开始使用即清掉持久化标记
    if (showVipRegisterGift.value) {
        // The else-if gives the register gift priority; a raised bind gift waits and shows once
        // showVipRegisterGift turns false. The visible state is cleared at once, and the stored
        // flag is cleared in a coroutine.
        VipGiftDialog(VipGiftVariant.Register7d) {
            showVipRegisterGift.value = false
            scope.launch { clearPendingRegisterVipGift(context) }
        }
    } else if (showVipBindGift.value) {
        VipGiftDialog(VipGiftVariant.Bind30d) {
            showVipBindGift.value = false
            scope.launch { clearPendingBindVipGift(context) }
        }
    }
}

/**
 * Stateless home content: top entries, the glasses card and the feature entries. Every entry
 * reports its route through onNavigate.
 */
@Composable
private fun HomeTabContent(
    modifier: Modifier,
    isConnected: Boolean,
    version: String,
    batteryLeft: Int,
    batteryRight: Int,
    privacyLeft: Boolean,
    privacyRight: Boolean,
    reconnecting: Boolean,
    firmwareUpdateAvailable: Boolean,
    recordingActive: Boolean,
    lossAlertEnabled: Boolean,
    hasUnreadMessage: Boolean,
    onNavigate: (String) -> Unit
) {
    val scrollState = rememberScrollState()
    // The same scroll state drives the scrollbar and verticalScroll, so the bar tracks the
    // column's position.
    WithVerticalScrollbar(scrollState = scrollState, modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = pageContentHorizontalPadding),
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(pageContentTopSpacing))
            // 顶部：应用名 + 连接指南 + 消息（有未读时红点图标）
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    color = textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                // The help icon and the card's connect button both open the "search" route.
                Image(
                    painter = painterResource(R.drawable.icon_home_help),
                    contentDescription = stringResource(R.string.connect_how_to_title),
                    modifier = Modifier
                        .size(AppDimens.iconButtonSize)
                        .noRippleClick { onNavigate("search") }
                        .padding(8.dp)
                )
                // Only the icon changes with hasUnreadMessage; both variants open "messages".
                Image(
                    painter = painterResource(
                        if (hasUnreadMessage) R.drawable.icon_home_message_red else R.drawable.icon_home_message
                    ),
                    contentDescription = stringResource(R.string.home_message),
                    modifier = Modifier
                        .size(AppDimens.iconButtonSize)
                        .noRippleClick { onNavigate("messages") }
                        .padding(8.dp)
                )
            }
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            HomeDeviceCard(
                isConnected = isConnected,
                version = version,
                batteryLeft = batteryLeft,
                batteryRight = batteryRight,
                privacyLeft = privacyLeft,
                privacyRight = privacyRight,
                reconnecting = reconnecting,
                firmwareUpdateAvailable = firmwareUpdateAvailable,
                onDeviceClick = { onNavigate("device") },
                onConnectClick = { onNavigate("search") }
            )
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // AI 功能入口，两列
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)) {
                // recordingActive switches the subtitle and its highlight colour. The card opens
                // bridgeRecording either way, the same route BLE_START_RECORD navigates to.
                HomeFeatureCard(
                    iconRes = R.drawable.icon_microphone,
                    title = stringResource(R.string.home_ai_meeting_recording),
                    subtitle = stringResource(
                        if (recordingActive) R.string.app_recording_prefix else R.string.app_start_recording
                    ),
                    highlight = recordingActive,
                    modifier = Modifier.weight(1f)
                ) { onNavigate("bridgeRecording") }
                HomeFeatureCard(
                    iconRes = R.drawable.icon_translation,
                    title = stringResource(R.string.home_ai_translation),
                    modifier = Modifier.weight(1f)
                ) { onNavigate("translation") }
            }
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)) {
                HomeFeatureCard(
                    iconRes = R.drawable.icon_call,
                    title = stringResource(R.string.home_ai_voice_assistant),
                    modifier = Modifier.weight(1f)
                ) { onNavigate("intelligentAssistant") }
                HomeFeatureCard(
                    iconRes = R.drawable.icon_schedule,
                    title = stringResource(R.string.home_schedule_assistant),
                    modifier = Modifier.weight(1f)
                ) { onNavigate("schedule") }
            }
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)) {
                // lossAlertEnabled only picks the icon; the entry opens "loss" whether the alert
                // is on or off.
                HomeFeatureCard(
                    iconRes = if (lossAlertEnabled) R.drawable.home_tab_loss_red else R.drawable.loss_red,
                    title = stringResource(R.string.home_phone_loss_alert),
                    modifier = Modifier.weight(1f)
                ) { onNavigate("loss") }
                HomeFeatureCard(
                    iconRes = R.drawable.icon_guide,
                    title = stringResource(R.string.home_user_guide),
                    modifier = Modifier.weight(1f)
                ) { onNavigate("userGuide") }
            }

            // Keep this as the last child so the clearance follows every item.
            BottomTabListClearance()
        }
    }
}

/**
 * Glasses card. Connected: image, version, per-ear battery and privacy, low-battery hint and the
 * firmware red dot; a tap opens the device page. Not connected: the Bluetooth image with either
 * the reconnecting hint (classic Bluetooth up and the bridge alive) or the connect entry.
 */
@Composable
private fun HomeDeviceCard(
    isConnected: Boolean,
    version: String,
    batteryLeft: Int,
    batteryRight: Int,
    privacyLeft: Boolean,
    privacyRight: Boolean,
    reconnecting: Boolean,
    firmwareUpdateAvailable: Boolean,
    onDeviceClick: () -> Unit,
    onConnectClick: () -> Unit
) {
    // Passing null when not connected gives AppCard no click handler, so only the connected card
    // opens the device page.
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = if (isConnected) onDeviceClick else null
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                Image(
                    painter = painterResource(if (isConnected) R.drawable.img_glasses else R.drawable.img_bluetooth),
                    contentDescription = null,
                    modifier = Modifier.size(width = 120.dp, height = 80.dp),
                    contentScale = ContentScale.Fit
                )
                // 有新固件时右上角红点
                if (isConnected && firmwareUpdateAvailable) {
                    // The red dot needs both a connection and an available update, so it
                    // disappears on disconnect even while an update is known.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 2.dp, y = (-2).dp)
                            .size(8.dp)
                            .background(error, CircleShape)
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(if (isConnected) R.string.app_current_device else R.string.app_glasses),
                    color = textSecondary,
                    fontSize = 12.sp
                )
                if (isConnected) {
                    Text(
                        text = GLASSES_DEVICE_NAME,
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // handleDeviceInfoUpdate never replaces a known version with a blank one, so
                    // this line stays hidden only until a first version has arrived.
                    if (version.isNotBlank()) {
                        Text(text = version, color = textSecondary, fontSize = 12.sp)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        HomeEarStatus(
                            batteryLeft,
                            if (privacyLeft) R.drawable.l_p_open else R.drawable.l_p_close
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        HomeEarStatus(
                            batteryRight,
                            if (privacyRight) R.drawable.r_p_open else R.drawable.r_p_close
                        )
                    }
                    // 任一侧 1..20% 视为低电量
                    if (batteryLeft in 1..20 || batteryRight in 1..20) {
                        // Values 0 and -1 count as not reported and never raise the hint. For
                        // example, 20% on one side shows it, while 21% on both sides does not.
                        Text(
                            text = stringResource(R.string.app_low_battery),
                            color = error,
                            fontSize = 12.sp
                        )
                    }
                } else if (reconnecting) {
                    // This text replaces the connect button, so there is no connect entry while
                    // classic Bluetooth and the bridge report reconnecting.
                    Text(
                        text = stringResource(R.string.app_reconnecting),
                        color = textPrimary,
                        fontSize = 14.sp
                    )
                } else {
                    Spacer(modifier = Modifier.height(6.dp))
                    AppButton(
                        text = stringResource(R.string.home_connect),
                        fontSize = 14,
                        onClick = onConnectClick
                    )
                }
            }
        }
    }
}

/** One ear: privacy icon, battery icon and the percentage ("--%" while not reported). */
@Composable
private fun HomeEarStatus(battery: Int, privacyIconRes: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(privacyIconRes), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(2.dp))
        // batteryIconRes maps 0 and -1 to the lowest icon, while the text beside it shows "--%"
        // for them.
        Image(painter = painterResource(batteryIconRes(battery)), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(2.dp))
        // Values above 100 also show "--%", although the icon is clamped to the full step.
        Text(
            text = if (battery in 1..100) "$battery%" else "--%",
            color = textPrimary,
            fontSize = 12.sp
        )
    }
}

/** A feature entry: icon, title and an optional subtitle (red while highlighted). */
@Composable
private fun HomeFeatureCard(
    iconRes: Int,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    highlight: Boolean = false,
    onClick: () -> Unit
) {
    AppCard(modifier = modifier, onClick = onClick) {
        Column(modifier = Modifier.padding(16.dp)) {
            Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // A null subtitle omits the line, and only the recording entry passes one, so
            // highlight has no visible effect on the other cards.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = if (highlight) error else textSecondary,
                    fontSize = 12.sp
                )
            }
        }
    }
}
