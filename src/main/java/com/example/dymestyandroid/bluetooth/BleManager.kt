/*
 * Keeps one app-wide BLE link to a wearable alongside the phone's classic Bluetooth audio
 * connection. A main-thread heartbeat polls classic Bluetooth and picks a target MAC. It then
 * either runs a timed scan for that MAC or debounces into a general scan, which connects to a
 * remembered device or asks the user about a new one. Connection state combines this manager's own
 * JKBleManager link with an external flag read through BleConnectionStatus, and most scan paths
 * stop when either is set. While connected, a one-second RSSI loop counts weak readings; after
 * five falling samples with the phone lying still, it plays a full-volume WAV reminder and posts a
 * notification, throttled by an interval taken from LossPrefs. Obtain the instance through
 * getInstance; onDestroy tears everything down and drops the singleton.
 */
package com.example.dymestyandroid.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.rennorio.blebridge.device.PhoneFlatStillMonitor
import com.example.dymestyandroid.R
import com.example.dymestyandroid.audio.AssistantGlassesSfxRoute
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.diag.BindAlignLog
import com.example.dymestyandroid.storage.LossPrefs
import com.example.dymestyandroid.utils.BleConnectionStatus
import com.example.dymestyandroid.utils.NotificationHelper

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

// 单例模式确保BLE资源全局唯一
class BleManager private constructor(internal val context: Context) {

    /**
     * Callback of the general scan currently registered with the system; startScan stops any
     * previous one before replacing it, and stopScan and onScanFailed null it.
     */
    private var scanCallback: ScanCallback? = null
    private var hasAlert = false

    /**
     * Becomes true only when the general scan's first result arrives, not when startScan submits
     * the request; stopScan, onScanFailed and the start-failure paths clear it, and the delayed
     * retries check it to avoid a second scan.
     */
    @Volatile
    internal var isScanning = false // 扫描状态标志
    /**
     * Set once a new device has been offered to the user during a scan, so later results cannot
     * open more prompts; every startScan and the dialog's Cancel button clear it.
     */
    private var hasPrompted = false

    /**
     * Link object for the current connection attempt; connect replaces it, disconnect drops it,
     * and isDeviceConnected trusts deviceConnected only while this object reports connected.
     */
    private var jkManager: JKBleManager? = null
    /**
     * Written only by connect's callbacks and by disconnect; the private setter lets other classes
     * read the flag but not set it.
     */
    var deviceConnected = false
        private set

    /**
     * Resolved lazily on first use from the system BluetoothManager; every enabled, permission and
     * profile check goes through this one adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    /**
     * Re-read on each access because the adapter provides no scanner while Bluetooth is off, so
     * callers use safe calls and a null scanner makes start or stop a no-op.
     */
    internal val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter.bluetoothLeScanner
    /**
     * Carries only the delayed checks posted by classicBtReceiver; release, cleanup and onDestroy
     * clear it as a whole.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 经典蓝牙 poll 协程登记
    private var classicPollJob: Job? = null
    
    // 管理器协程作用域 - 用于管理所有异步操作
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // LossAlert 设置监听协程，onDestroy 时取消
    private var lossPrefsJob: Job? = null
    /**
     * Lets only one headset query run at a time: compareAndSet claims it before the launch and the
     * coroutine's finally block releases it.
     */
    private val isClassicPollInFlight = AtomicBoolean(false)
    
    // 经典蓝牙轮询协程的序列号
    @Volatile
    private var classicPollSeq: Long = 0L

    /**
     * Minimum gap between two reminder sounds, in milliseconds. The default of 30 minutes is
     * 1,800,000 ms; observeLossPrefsChanges overwrites it from settings.minutes, so 10 becomes
     * 600,000.
     */
    internal var ALERT_INTERVAL = TimeUnit.MINUTES.toMillis(30) // 默认30分钟，随失联设置更新
    
    // RSSI监控逻辑 - 连续5次RSSI满足条件才触发提醒（失联后5秒）
    private var lastAlertTime = 0L
    /**
     * Number of consecutive samples at or below RSSI_THRESHOLD; a stronger sample, a disconnect,
     * disabled alerts, a failed drop check or an alert resets it to 0.
     */
    @Volatile
    private var lowRssiCount = 0
    /**
     * Zero means no weak sample has been recorded yet; handleRssiValue stores the first hit here
     * and compares the fifth hit against it.
     */
    @Volatile
    private var firstLowRssi = 0  // 记录第一次RSSI命中点的值，用于比较下降
    /**
     * Worked example for the three constants: samples -76, -77, -78, -79, -80 pass, because -76
     * minus -80 is a drop of 4; samples -76, -76, -76, -76, -77 drop only 1 and restart the count.
     */
    private val RSSI_THRESHOLD = -75  // RSSI阈值（dBm），小于等于该值时计数
    private val REQUIRED_CONSECUTIVE = 5  // 需要连续5个信号
    private val RSSI_DROP_THRESHOLD = 3  // RSSI需要比第一次RSSI命中点小至少3个单位
    /**
     * The one MediaPlayer for the reminder; playWavReminder and stopReminderPlayer swap it, and
     * the player's own listeners clear it only if it still refers to that same player.
     */
    private var reminderPlayer: MediaPlayer? = null
    /** 失联提醒时临时拉满外放，播完恢复。 */
    private var savedReminderMusicVolume: Int? = null
    /**
     * Null means nothing is currently boosted. boostReminderVolume fills each value only when it
     * is empty, so repeated boosts keep the user's first level; restoreReminderVolume writes the
     * values back and clears them.
     */
    private var savedReminderVoiceVolume: Int? = null
    
    // 连续RSSI监控Handler
    private val rssiCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second on the main looper, connected or not. Only removeCallbacks in
     * disconnect, pauseBackgroundWork, onConnected, cleanup and onDestroy stops it.
     */
    private val rssiCheckRunnable = object : Runnable {
        override fun run() {
            // The reading arrives asynchronously from the link and goes to handleRssiValue, which
            // checks deviceConnected again. While disconnected, the else branch also clears
            // lastAlertTime, so the first qualifying run after reconnecting can alert at once.
            if (isDeviceConnected()) {
                jkManager?.readRssiValue { rssi ->
                    handleRssiValue(rssi)
                }
            } else {
                // 未连接时重置计数
                lastAlertTime = 0L
                lowRssiCount = 0
                firstLowRssi = 0
            }
            // 每1秒检查一次
            rssiCheckHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Carries the backoff retry from onScanFailed and the retry from scheduleScanRetry; both
     * runnables are tracked so cancelPendingScan can remove them.
     */
    private val scanHandler = Handler(Looper.getMainLooper())
    /**
     * Failures since the last scan that delivered a result, capped at 5. It drives the backoff in
     * computeScanRetryDelay, and the first result of a later scan resets it.
     */
    @Volatile
    private var scanFailureCount = 0
    /**
     * Pending retry posted by scheduleScanRetry; cancelPendingScan removes and nulls it.
     */
    private var scanRunnable: Runnable? = null
    /**
     * Pending backoff retry posted by onScanFailed, kept so cancelScanRetries can remove exactly
     * that runnable.
     */
    internal var scanRetryRunnable: Runnable? = null
    /**
     * If a scan has already delivered results and started less than 1,500 ms ago, startScan
     * ignores new requests.
     */
    private val SCAN_THROTTLE_MS = 1500L
    private val MIN_SCAN_INTERVAL_MS = 3000L  // 最小扫描间隔 3 秒（防止 SCAN_FAILED_SCANNING_TOO_FREQUENTLY 错误）
    /**
     * Timestamps in milliseconds. Zero means never, so the minimum-interval check in startScan
     * passes on the first scan.
     */
    private var lastScanStartTime = 0L
    private var lastScanStopTime = 0L

    // 保存上次成功连接的设备信息
    private val PREFS_NAME = "ble_manager_prefs"
    /**
     * Holds the MAC the user confirmed through the dialog or the approve broadcast. The
     * LAST_SUCCESS_DEVICE_MAC key is separate: it is written after a real connection and expires
     * after seven days.
     */
    private val KEY_LAST_DEVICE_MAC = "last_device_mac"

    // 当前经典蓝牙目标设备信息
    var targetMac = "" // 目标MAC地址
    /**
     * Filled from the first connected headset found by the classic poll. A non-empty targetMac
     * makes the receiver and the poll try a priority connect instead of a general scan.
     */
    var targetName = ""

    // 使用弱引用避免内存泄漏
    private val activityRef = AtomicReference<WeakReference<Activity>>(null)


    // 批准连接广播接收器
    private val approveReceiver = object : BroadcastReceiver() {
        // Both actions reach this receiver through two separate local registrations in init.
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            if (intent?.action == "BLE_CONNECT_APPROVE") {
                // An approve without a device_address extra is dropped. Otherwise the address
                // becomes the confirmed MAC, so the next scan result from that device connects
                // without a prompt.
                val addr = intent.getStringExtra("device_address")?: return
                timber.log.Timber.tag("BleManager").d(addr)
                // 保存批准的设备信息
                saveLastDeviceMac(addr)
                // 触发扫描
                triggerScan("approve")
            }
            // A cancel only restarts scanning. Both actions go through triggerScan, so they are
            // skipped while connected and debounced per reason.
            if (intent?.action?: "" == "BLE_CANCEL_APPROVE") {
                triggerScan("approve-cancel")
            }
        }
    }

    /**
     * 重置失联提醒节流，使下次 RSSI 满足条件时立即可播音频。
     */
    fun resetLossAlertThrottle() {
        // With lastAlertTime at 0, the interval check in handleRssiValue passes on the next
        // five-sample run, because now minus 0 exceeds any configured interval.
        lastAlertTime = 0L
        lowRssiCount = 0
        firstLowRssi = 0
        Timber.tag("BleManager").i("✅ [LossAlert] 校准成功，已重置提醒计时 lastAlertTime=0（下次音频播放成功后再开始计时）")
    }

    /** 释放资源时调用：清空主线程 Handler 中所有挂起的回调 */
    fun release() {
        // Drops the delayed checks posted by classicBtReceiver; the heartbeat, RSSI and scan
        // handlers are separate and keep running.
        mainHandler.removeCallbacksAndMessages(null)
        // 注意：不在这里取消 approveReceiver 和 activeCheckHandler
    }


    // 触发扫描（同一来源短时间内防抖）
    private fun triggerScan(reason: String) {
        // Checked first, so nothing is queued while this manager or the external link reports a
        // connection, and any running scan is stopped.
        if (isDeviceConnected()) {
            timber.log.Timber.tag("BleManager").d("🔕 已连接（通过 BleManager 或 ble-bridge），忽略触发扫描: $reason")
            ensureScanStoppedWhenBridgeConnected()
            return
        }
        // 防抖（短时间合并相似来源）
        val now = System.currentTimeMillis()
        // Example: "disconnected" at t=0 queues a scan. A second "disconnected" at t=3000 is
        // dropped, while "unpair" at t=3000 replaces the queued scan, because only one
        // pendingScanTrigger exists.
        if (reason == lastTriggerReason && now - lastTriggerAt < TRIGGER_REASON_WINDOW_MS) {
            Timber.tag("BleManager").d("🧯 同一原因($reason)触发过于频繁，忽略")
            return
        }
        lastTriggerReason = reason
        lastTriggerAt = now
        // Removing the previous runnable means a burst of different reasons yields a single scan,
        // for the last reason, 200 ms after it arrives.
        pendingScanTrigger?.let { scanTriggerHandler.removeCallbacks(it) }
        pendingScanTrigger = Runnable {
            startScan(reason)
        }
        // During the 200 ms delay state can settle; startScan then rechecks the classic link, the
        // connection and the timing itself.
        scanTriggerHandler.postDelayed(pendingScanTrigger!!, 200)
    }

    /**
     * Only a weak reference is kept, so a finished Activity can still be collected; after that,
     * currentActivity returns null.
     */
    fun attachActivity(activity: Activity) {
        activityRef.set(WeakReference(activity))
    }

    fun detachActivity(activity: Activity) {
        // The identity comparison keeps a late detach from an old Activity from clearing a newer
        // one that has attached since.
        if (activityRef.get()?.get() === activity) {
            activityRef.set(null)
        }
    }

    private fun currentActivity(): Activity? = activityRef.get()?.get()

    // 添加状态追踪变量
    private var lastClassicConnected = false
    /**
     * Drives the heartbeat: init posts the runnable once and it reposts itself.
     */
    val activeCheckHandler = Handler(Looper.getMainLooper())
    
    /**
     * 心跳检测Runnable - 未连接时每3秒检查一次经典蓝牙连接状态
     */
    val activeCheckRunnable: Runnable = object : Runnable {
        // Reposts every 3 s while nothing is connected and every 15 s while connected. When paused
        // it returns without reposting, so the loop ends until resumeBackgroundWork posts it
        // again.
        override fun run() {
            if (backgroundWorkPaused) {
                return
            }
            // 已有 BLE 连接时不再轮询经典蓝牙
            if (!isDeviceConnected()) {
                pollClassicBtAndMaybeScan()
                // 无连接时继续轮询，便于经典听音断开后恢复扫描
                activeCheckHandler.postDelayed(this, 3000)
            } else {
                ensureScanStoppedWhenBridgeConnected()
                activeCheckHandler.postDelayed(this, 15000)
            }
        }
    }

    /**
     * Set once init has registered approveReceiver; cleanup and onDestroy check it so the receiver
     * is unregistered at most once.
     */
    private var approveReceiverRegistered = false

    /**
     * 清理BleManager资源
     * 防止内存泄漏和资源浪费
     */
    fun cleanup() {
        // Unlike onDestroy, this keeps the singleton and the BLE link and leaves the lossPrefsJob
        // collector running. managerScope is cancelled here and cannot be restarted, so the
        // classic poll and priority connect, which launch on it, no longer run afterwards.
        Timber.tag("BleManager").d("🧹 开始清理 BleManager 资源")
        
        // 取消心跳检测
        activeCheckHandler.removeCallbacks(activeCheckRunnable)
        
        // 取消所有协程
        managerScope.cancel()
        
        // 清空所有Handler消息队列
        mainHandler.removeCallbacksAndMessages(null)
        scanHandler.removeCallbacksAndMessages(null)
        scanTriggerHandler.removeCallbacksAndMessages(null)
        rssiCheckHandler.removeCallbacksAndMessages(null)
        
        // 注销经典蓝牙广播接收器
        if (classicReceiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the catch below absorbs it.
                context.unregisterReceiver(classicBtReceiver)
                classicReceiverRegistered = false
                Timber.tag("BleManager").d("✅ 已注销经典蓝牙广播接收器")
            } catch (e: IllegalArgumentException) {
                Timber.tag("BleManager").w("广播接收器未注册或已注销")
            }
        }
        
        // 注销批准连接广播接收器
        if (approveReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(approveReceiver)
                approveReceiverRegistered = false
                Timber.tag("BleManager").d("✅ 已注销批准接收器")
            } catch (e: IllegalArgumentException) {
                Timber.tag("BleManager").w("批准接收器未注册或已注销")
            }
        }
        
        // 停止扫描
        stopScan()
        // stopScan above also clears queued scan triggers and retries; stopping the reminder
        // player also restores any boosted volume.
        stopReminderPlayer()

        Timber.tag("BleManager").d("✅ BleManager 资源清理完成")
    }
    
    /** 经典蓝牙 A2DP/HEADSET/HEALTH 或任一已配对设备是否已连接（系统侧）。 */
    private fun isAnyClassicBtConnected(): Boolean {
        // Needs the adapter on and, on Android 12+, BLUETOOTH_CONNECT; otherwise it reports false,
        // and startScan then does not scan at all.
        return if (bluetoothAdapter.isEnabled && hasBtConnectPermission()) {
            try {
                val a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)
                val headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                val healthState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)
                var anyBondedConnected = false
                val bondedDevices = bluetoothAdapter.bondedDevices
                for (device in bondedDevices) {
                    try {
                        // getConnectionState is looked up by reflection on each bonded device.
                        // Devices whose call throws are skipped, and the first one reporting
                        // STATE_CONNECTED ends the loop.
                        val deviceConnectionState =
                            BluetoothDevice::class.java.getMethod("getConnectionState")
                                .invoke(device) as Int
                        if (deviceConnectionState == BluetoothAdapter.STATE_CONNECTED) {
                            anyBondedConnected = true
                            break
                        }
                    } catch (e: Exception) {
                        continue
                    }
                }
                // Connected if any of the three profiles or any bonded device is connected; an
                // exception from the adapter calls yields false.
                a2dpState == BluetoothAdapter.STATE_CONNECTED ||
                    headsetState == BluetoothAdapter.STATE_CONNECTED ||
                    healthState == BluetoothAdapter.STATE_CONNECTED ||
                    anyBondedConnected
            } catch (e: Exception) {
                Timber.tag("BleManager").e(e, "❌ 检测经典蓝牙连接失败")
                false
            }
        } else {
            Timber.tag("BleManager").d("🔒 蓝牙未开启或缺少BLUETOOTH_CONNECT权限，无法检测经典蓝牙连接")
            false
        }
    }

    /**
     * 经典蓝牙广播接收器 - 监听蓝牙连接/断开事件
     */
    private val classicBtReceiver = object : BroadcastReceiver() {
        // Every registered action, including bond changes and adapter state changes, is handled
        // the same way: log now, then re-check 1.5 s later.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // The device extra can be absent, for example on adapter state broadcasts, so name
                // and address fall back to placeholders that are only logged.
                val deviceName = device?.name ?: "Unknown"
                val deviceAddress = device?.address ?: "Unknown"
                
                // 获取配对状态信息
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                
                Timber.tag("BleManager").d("📻 收到广播: Action=$action, 设备=$deviceName($deviceAddress), 配对状态变化: $previousBondState->$bondState")
                
                // 延迟触发，等待蓝牙完全稳定
                mainHandler.postDelayed({
                    // 再次检查连接状态
                    val isConnected = isAnyClassicBtConnected()
                    Timber.tag("BleManager").d("🎧 广播后连接状态: connected=$isConnected")
                    
                    // Posted on mainHandler, so release() cancels these pending checks. It acts
                    // only when classic audio is up and no BLE link exists, and prefers a priority
                    // connect when a target MAC is known.
                    if (isConnected && !isDeviceConnected()) {
                        // 只有在当前没有BLE连接时才检查目标设备
                        if (targetMac.isNotEmpty()) {
                            tryPriorityConnect()
                        } else {
                            triggerScan("classic-bt-connected")
                        }
                    }
                }, 1500) // 延迟1500ms，确保蓝牙完全ready
            }
        }
    }

    /**
     * The last target that was logged, so repeated polls of the same headset do not log it again.
     */
    private var lastTargetMacSnapshot = ""
    private var lastTargetNameSnapshot = ""

    /** 检查是否已注册广播接收器 */
    private var classicReceiverRegistered = false

    /**
     * Runs once per instance: notification channel, RSSI loop, prefs collector, both receivers,
     * then the heartbeat. The singleton holds the application context, so these registrations last
     * until onDestroy, not until an Activity ends.
     */
    init {
        // 创建通知渠道（确保在初始化时执行）
        NotificationHelper.createNotificationChannel(context)

        // The loop starts at once, before any device connects; while disconnected it only keeps
        // the counters at zero.
        startRssiCheckLoop()
        
        // 监听LossAlert设置变化
        observeLossPrefsChanges()

        // 注册广播接收器接收批准连接
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(approveReceiver, IntentFilter("BLE_CONNECT_APPROVE"))
        // 注册广播接收器接收取消连接
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(approveReceiver, IntentFilter("BLE_CANCEL_APPROVE"))

        // 标记receiver已注册（在LocalBroadcastManager.registerReceiver之后）
        approveReceiverRegistered = true

        // 注册经典蓝牙连接状态广播接收器
        val classicBtIntentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)           // 设备连接
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)        // 设备断开
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)      // 配对状态变化
            // The two profile actions are given as plain action strings and lead to the same
            // delayed re-check as the others.
            addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
            addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)         // 蓝牙适配器状态变化
        }
        
        try {
            if (!classicReceiverRegistered) {
                // From Android 13 (TIRAMISU) the overload with an export flag is used and
                // RECEIVER_NOT_EXPORTED is passed; older versions use the plain overload.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        classicBtReceiver,
                        classicBtIntentFilter,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    context.registerReceiver(classicBtReceiver, classicBtIntentFilter)
                }
                // Set only on success, so after a failed registration cleanup and onDestroy do not
                // try to unregister.
                classicReceiverRegistered = true
                Timber.tag("BleManager").d("📻 经典蓝牙广播接收器注册成功")
            }
        } catch (e: Exception) {
            Timber.tag("BleManager").e(e, "❌ 注册经典蓝牙广播接收器失败")
        }

        // 启动心跳检测
        activeCheckHandler.post(activeCheckRunnable)
    }

    /**
     * Body of each heartbeat tick while nothing is connected; it does nothing while background
     * work is paused.
     */
    private fun pollClassicBtAndMaybeScan() {
        if (backgroundWorkPaused || isDeviceConnected()) {
            if (isDeviceConnected()) {
                ensureScanStoppedWhenBridgeConnected()
            }
            return
        }
        // An adapter that is off or a missing connect permission counts as classic disconnected;
        // the change is logged once.
        if (!bluetoothAdapter.isEnabled || !hasBtConnectPermission()) {
            if (lastClassicConnected) {
                lastClassicConnected = false
                Timber.tag("BleManager").d("🔕 经典蓝牙断开（适配器关闭或无权限）")
            }
            return
        }

        // If the previous headset query has not answered yet, this tick is skipped instead of
        // stacking queries.
        if (!isClassicPollInFlight.compareAndSet(false, true)) {
            Timber.tag("BleManager").d("⏳ 上一次经典蓝牙查询未完成，跳过本轮")
            return
        }

        classicPollJob?.cancel()
        classicPollJob = managerScope.launch {
            try {
                // Bridges the callback of BluetoothHeadsetHelper.queryConnectedHeadsets into the
                // coroutine, which waits until that callback delivers the device set.
                val deviceList = suspendCancellableCoroutine<Set<BluetoothDevice>> { cont ->
                    BluetoothHeadsetHelper.queryConnectedHeadsets(context) { devices ->
                        cont.resume(devices)
                    }
                }

                // A headset returned by the helper or any system-level classic connection counts
                // as connected.
                val isConnected = deviceList.isNotEmpty() || isAnyClassicBtConnected()
                val firstDevice = deviceList.firstOrNull()
                val firstName = firstDevice?.name ?: ""
                val firstAddr = firstDevice?.address ?: ""

                // The first connected headset becomes the target. An empty list leaves the
                // previous target untouched, so targetMac is never cleared here.
                if (firstAddr.isNotEmpty() && (firstAddr != targetMac || firstName != targetName)) {
                    targetMac = firstAddr
                    targetName = firstName
                    if (targetMac != lastTargetMacSnapshot || targetName != lastTargetNameSnapshot) {
                        Timber.tag("BleManager").d("🎧 经典设备更新: $targetName ($targetMac)")
                        lastTargetMacSnapshot = targetMac
                        lastTargetNameSnapshot = targetName
                    }
                }

                // lastClassicConnected only serves to log changes; decisions below use isConnected
                // directly.
                if (isConnected != lastClassicConnected) {
                    lastClassicConnected = isConnected
                    Timber.tag("BleManager").d(if (isConnected) "✅ 检测到经典蓝牙已连接" else "❌ 经典蓝牙未连接")
                }

                // A connected classic device without a known target still queues a general scan.
                if (isConnected && !isDeviceConnected()) {
                    if (targetMac.isNotEmpty()) {
                        tryPriorityConnect()
                    } else {
                        triggerScan("classic-poll-no-target")
                    }
                }
            } catch (e: CancellationException) {
                Timber.tag("BleManager").d("经典蓝牙查询被取消")
            } catch (e: Exception) {
                Timber.tag("BleManager").e("经典蓝牙查询失败: ${e.message}")
            } finally {
                isClassicPollInFlight.set(false)
            }
        }
    }


    /** 优先连接进行中标志，防止重复尝试 */
    private var isAttemptingPriorityConnect = false
    /**
     * Reason and time of the last accepted triggerScan call, used for the 5 s per-reason debounce.
     */
    private var lastTriggerReason = ""
    private var lastTriggerAt: Long = 0L
    /**
     * The one queued startScan; a new trigger or cancelPendingScan removes it.
     */
    private var pendingScanTrigger: Runnable? = null
    private val TRIGGER_REASON_WINDOW_MS = 5000L

    /** 优先设备连接超时时间 */
    private val priorityConnectTimeout = 8000L // 8秒

    /**
     * Uppercases the text and strips everything but hex digits, so "aa:bb:cc:dd:ee:ff" and
     * "AABBCCDDEEFF" both give "AABBCCDDEEFF"; null gives "".
     */
    private fun normalizeBleMac(mac: String?): String =
        mac.orEmpty().uppercase(Locale.US).replace(Regex("[^0-9A-F]"), "")

    /**
     * Two empty or null inputs compare as different, so a missing MAC never matches anything.
     */
    private fun sameBleMac(macA: String?, macB: String?): Boolean =
        normalizeBleMac(macA) == normalizeBleMac(macB) && normalizeBleMac(macA).isNotEmpty()

    /**
     * Reads the timestamp under ble_state_updated_at in the ble_state preferences. A write within
     * the last 8,000 ms counts as recent; a missing value reads as 0 and never does.
     */
    private fun isBridgeBleActivityRecent(): Boolean {
        val prefs = context.getSharedPreferences("ble_state", Context.MODE_PRIVATE)
        val at = prefs.getLong("ble_state_updated_at", 0L)
        return System.currentTimeMillis() - at < 8000L
    }

    /**
     * 优先连接：经典蓝牙已连接时，先尝试当前经典设备或上次成功连接的设备
     * 超时后 fallback 到普通扫描
     */
    private fun tryPriorityConnect() {
        // The flag is cleared only when the launched coroutine ends, after at most
        // priorityConnectTimeout.
        if (isAttemptingPriorityConnect) {
            Timber.tag("BleManager").d("⏸️ 已在尝试优先连接，跳过")
            return
        }

        // bridge 正在连接时不要再用 BleManager 抢连（同一 MAC 重复 GATT connect 会互相打断）
        if (isBridgeBleActivityRecent()) {
            Timber.tag("BleManager").d("⏸️ ble-bridge 正在连接窗口内，跳过 App 侧抢连")
            return
        }

        // 优先用当前已通过经典蓝牙识别出的 targetMac 去连；
        // 这样设备更换后会立刻切到新耳机，而不是继续连上次保存的旧 MAC。
        val savedMac = getLastSuccessfulDeviceMac()
        // A classic target wins even if a different successful MAC is saved. Otherwise a
        // successful MAC from the last seven days is used; with neither, a general scan replaces
        // the priority attempt.
        val lastMac = if (targetMac.isNotEmpty()) {
            if (!savedMac.isNullOrEmpty() && !sameBleMac(targetMac, savedMac)) {
                Timber.tag("BleManager").d("🔄 经典已切换，优先连当前经典 $targetMac（不用旧 $savedMac）")
            }
            targetMac
        } else {
            if (savedMac.isNullOrEmpty()) {
                Timber.tag("BleManager").d("📝 无连接目标，触发常规扫描")
                triggerScan("classic-poll")
                return
            }
            savedMac
        }

        Timber.tag("BleManager").d("🎯 尝试优先连接: $lastMac")
        isAttemptingPriorityConnect = true

        // withTimeoutOrNull cancels scanForSpecificDevice after 8 s, which stops its scan through
        // invokeOnCancellation. A false result and a timeout (null) both fall back to a general
        // scan.
        managerScope.launch {
            val priorityConnected = withTimeoutOrNull(priorityConnectTimeout) {
                // 执行针对特定设备的扫描
                scanForSpecificDevice(lastMac)
            }

            isAttemptingPriorityConnect = false

            // true only means the device was seen and connect() was called; whether the link comes
            // up is reported later through onConnected.
            if (priorityConnected == true) {
                Timber.tag("BleManager").d("✅ 优先连接成功: $lastMac")
                // 连接成功后会通过 onConnected 回调处理
            } else {
                Timber.tag("BleManager").d("⏱️ 优先连接超时或失败，启动常规扫描")
                // 超时后走普通扫描流程
                triggerScan("priority-connect-failed")
            }
        }
    }

    /**
     * 扫描特定设备，找到后立即停止扫描并返回
     * @param targetAddress 目标设备MAC地址
     * @return true 表示成功找到并准备连接，false 失败
     */
    internal suspend fun scanForSpecificDevice(targetAddress: String): Boolean = suspendCancellableCoroutine { continuation ->
        if (!bluetoothAdapter.isEnabled) {
            // If the adapter is off, or on Android 12+ BLUETOOTH_SCAN is missing, the wait resumes
            // with false at once and no scan starts.
            if (continuation.isActive) continuation.resume(false) { }
            return@suspendCancellableCoroutine
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) {
            if (continuation.isActive) continuation.resume(false) { }
            return@suspendCancellableCoroutine
        }

        // A local callback separate from scanCallback, so this targeted scan neither replaces the
        // general scan's callback nor is stopped by stopScan.
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                // Only an address equal to targetAddress, ignoring case, counts; all other results
                // are ignored while the scan runs.
                val device = result?.device ?: return
                
                // 检查是否为我们要找的目标设备
                if (device.address.equals(targetAddress, ignoreCase = true)) {
                    Timber.tag("BleManager").d("🎯 扫描到优先设备: ${device.address}")
                    
                    // 立即停止此特定扫描
                     try {
                         if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                             scanner?.stopScan(this)
                         }
                     } catch (e: Exception) {
                         Timber.tag("BleManager").e(e, "停止优先扫描失败")
                     }
                     
                     // 建立连接
                     connect(device)
                     
                     // Resuming with true hands the result to tryPriorityConnect. The isActive
                     // check keeps a result that arrives after the timeout from resuming the wait
                     // a second time.
                     if (continuation.isActive) continuation.resume(true)
                 }
             }
             
             override fun onScanFailed(errorCode: Int) {
                 Timber.tag("BleManager").e("优先扫描失败: $errorCode")
                 // A scan failure ends the wait early with false, so tryPriorityConnect falls back
                 // to a general scan without waiting for the timeout.
                 if (continuation.isActive) continuation.resume(false)
             }
        }
        
        try {
            // Low-latency mode favours quick discovery within the 8 s window; matching is done by
            // address in the callback.
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // 不带过滤器的扫描，因为我们需要寻找特定的 MAC
            scanner?.startScan(null, settings, scanCallback)
            Timber.tag("BleManager").d("🔎 开始优先扫描设备: $targetAddress")
            
            // 保证取消扫描
            continuation.invokeOnCancellation {
                // Runs when the caller's timeout cancels the wait, so the targeted scan stops once
                // tryPriorityConnect gives up. With a null scanner no scan starts and the wait
                // simply lasts until that timeout.
                try {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        scanner?.stopScan(scanCallback)
                    }
                } catch (e: Exception) {
                    Timber.tag("BleManager").e(e, "取消优先扫描失败")
                }
            }
        } catch (e: Exception) {
            Timber.tag("BleManager").e(e, "启动优先扫描失败")
            // The onCancellation overload of resume is used; nothing is delivered if the coroutine
            // was already cancelled.
            if (continuation.isActive) continuation.resume(false) { }
        }
    }

    // 启动每秒一次的 RSSI 检查循环
    private fun startRssiCheckLoop() {
        // A single post starts the self-reposting loop; onConnected removes any queued copy first,
        // so a reconnect does not start a second loop.
        rssiCheckHandler.post(rssiCheckRunnable)
    }
    
    // 观察LossAlert设置变化
    private fun observeLossPrefsChanges() {
        // This collector runs in its own scope, not managerScope, so cleanup() leaves it running
        // for the instance that stays in use; onDestroy() cancels it.
        lossPrefsJob = CoroutineScope(Dispatchers.Main).launch {
            // collectLatest only updates the interval; handleRssiValue reads the enabled flag
            // afresh for each sample.
            LossPrefs.observe(context).collectLatest { settings ->
                // 提醒间隔随设置更新
                ALERT_INTERVAL = TimeUnit.MINUTES.toMillis(settings.minutes.toLong())
            }
        }
    }

    private fun handleRssiValue(rssi: Int) {
        // Each one-second sample starts its own main-thread coroutine, which waits for the first
        // LossPrefs value, so the counters are only touched on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val lossAlertSettings = LossPrefs.observe(context).first()
            val isLossAlertEnabled = lossAlertSettings.enabled
            
            Timber.tag("BleManager").d(
                "🔎 [LossAlert] handleRssiValue rssi=$rssi enabled=${lossAlertSettings.enabled} minutes=${lossAlertSettings.minutes} deviceConnected=$deviceConnected ALERT_INTERVAL=$ALERT_INTERVAL lastAlertTime=$lastAlertTime"
            )
            
            // Disabled alerts or a disconnected link clear the counters, so a run of weak samples
            // counts only while alerts are enabled and the link is up.
            if (!deviceConnected || !isLossAlertEnabled) {
                Timber.tag("BleManager").d("🚫 [LossAlert] skip: deviceConnected=$deviceConnected isLossAlertEnabled=$isLossAlertEnabled")
                lowRssiCount = 0
                firstLowRssi = 0
                return@launch
            }
            
            // RSSI is in dBm and lower means weaker: -75 counts as a hit, -74 resets the run.
            if (rssi <= RSSI_THRESHOLD) {
                lowRssiCount++
                if (lowRssiCount == 1) {
                    // 记录第一次RSSI命中点，用于后续比较
                    firstLowRssi = rssi
                    Timber.tag("BleManager").d("📊 第1次命中 RSSI≤$RSSI_THRESHOLD，记录值: $firstLowRssi")
                }
                // The drop check runs only at exactly the fifth hit. If it passes but no alert
                // fires yet, the count keeps rising past 5, and later weak samples stay eligible
                // without a new drop check.
                if (lowRssiCount == REQUIRED_CONSECUTIVE) {
                    // 第五次时，检查第5次是否比第1次的RSSI值小至少3个单位
                    val rssiDrop = firstLowRssi - rssi
                    if (rssiDrop < RSSI_DROP_THRESHOLD) {
                        Timber.tag("BleManager").d("⚠️ 第${REQUIRED_CONSECUTIVE}次RSSI不满足下降条件: 第1次=$firstLowRssi, 第${REQUIRED_CONSECUTIVE}次=$rssi, 下降=$rssiDrop (需要>=$RSSI_DROP_THRESHOLD)，重置计数")
                        lowRssiCount = 0
                        firstLowRssi = 0
                        return@launch
                    } else {
                        Timber.tag("BleManager").d("✅ RSSI下降满足条件: 第1次=$firstLowRssi, 第${REQUIRED_CONSECUTIVE}次=$rssi, 下降=$rssiDrop")
                    }
                }
            } else {
                // RSSI恢复到阈值以上，清零计数
                if (lowRssiCount > 0) {
                    Timber.tag("BleManager").d("🔄 RSSI恢复到 $rssi，清零计数（之前计数: $lowRssiCount）")
                }
                lowRssiCount = 0
                firstLowRssi = 0
            }
            
            // 如果连续5次都满足条件，且距离上次提醒超过间隔时间
            if (lowRssiCount >= REQUIRED_CONSECUTIVE) {
                val currentTime = System.currentTimeMillis()
                val canAlert = (currentTime - lastAlertTime) > ALERT_INTERVAL
                
                if (canAlert) {
                    if (!PhoneFlatStillMonitor.isFlatStill()) {
                        Timber.tag("BleManager").d("%s", "🚫 [LossAlert] skip: phone not flat-still (rssi=$rssi)")
                        return@launch
                    }
                    Timber.tag("BleManager").w(
                        "🚨 [LossAlert] canAlert=true -> trigger. rssi=$rssi enabled=${lossAlertSettings.enabled} intervalMs=$ALERT_INTERVAL diff=${currentTime - lastAlertTime}"
                    )
                    // playWavReminder sets lastAlertTime only after playback starts, so a failed
                    // playback does not start the interval. The counters are reset and the
                    // notification is sent either way.
                    playWavReminder()
                    Timber.tag("BleManager").d("📢 连续${REQUIRED_CONSECUTIVE}次 RSSI≤$RSSI_THRESHOLD 且第${REQUIRED_CONSECUTIVE}次比第1次小≥$RSSI_DROP_THRESHOLD，发送提醒（第1次RSSI: $firstLowRssi，最新RSSI: $rssi，间隔: ${ALERT_INTERVAL}ms）")
                    lowRssiCount = 0  // 重置计数
                    firstLowRssi = 0  // 重置第一次RSSI值
                    // 发送通知
                    NotificationHelper.sendLossAlertNotification(context)
                }
            }
        }
    }

    /**
     * Removes the listeners before stopping and releasing, so no completion callback runs on a
     * released player, then restores the saved volumes. Each step swallows its own error so one
     * failure does not skip the rest; with no player, only the restore has an effect.
     */
    private fun stopReminderPlayer() {
        val mp = reminderPlayer
        reminderPlayer = null
        try {
            mp?.setOnCompletionListener(null)
        } catch (_: Throwable) {
        }
        try {
            mp?.setOnErrorListener(null)
        } catch (_: Throwable) {
        }
        try {
            mp?.let {
                if (it.isPlaying) it.stop()
            }
        } catch (_: Throwable) {
        }
        try {
            mp?.release()
        } catch (_: Throwable) {
        }
        restoreReminderVolume()
    }

    private fun boostReminderVolume() {
        // Without an AudioManager nothing is boosted and nothing is saved, so the later restore
        // has nothing to write.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (savedReminderMusicVolume == null) {
                savedReminderMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            if (savedReminderVoiceVolume == null) {
                savedReminderVoiceVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            }
            val musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val voiceMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            // Flags 0 raise the volume without showing the system volume panel.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, musicMax, 0)
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceMax, 0)
            Timber.tag("BleManager").i(
                "🔊 [LossAlert] 临时拉满 MUSIC=$musicMax (saved=${savedReminderMusicVolume}) VOICE_CALL=$voiceMax (saved=${savedReminderVoiceVolume})"
            )
        } catch (t: Throwable) {
            Timber.tag("BleManager").w("⚠️ [LossAlert] 拉满音量失败: ${t.message}")
        }
    }

    private fun restoreReminderVolume() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The values are read and cleared before writing, so a failed restore is not retried and a
        // later boost saves fresh levels.
        val music = savedReminderMusicVolume
        val voice = savedReminderVoiceVolume
        savedReminderMusicVolume = null
        savedReminderVoiceVolume = null
        try {
            if (am != null && music != null) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0)
                Timber.tag("BleManager").d("↩️ [LossAlert] 已恢复 STREAM_MUSIC=$music")
            }
            if (am != null && voice != null) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voice, 0)
                Timber.tag("BleManager").d("↩️ [LossAlert] 已恢复 STREAM_VOICE_CALL=$voice")
            }
        } catch (t: Throwable) {
            Timber.tag("BleManager").w("⚠️ [LossAlert] 恢复音量失败: ${t.message}")
        }
    }

    /**
     * Order matters: the old player is stopped first, which restores volumes; then volumes are
     * saved and boosted; then the new player is built, prepared synchronously and started.
     */
    private fun playWavReminder() {
        Timber.tag("BleManager").w("播放音频 - you_left_phone_behind.wav")
        stopReminderPlayer()
        boostReminderVolume()
        try {
            val mp = MediaPlayer()
            reminderPlayer = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // use closes the resource descriptor as soon as setDataSource returns, which
            // MediaPlayer permits for descriptor data sources.
            context.resources.openRawResourceFd(R.raw.you_left_phone_behind).use { afd ->
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            // Asks AssistantGlassesSfxRoute to bind the player to a preferred output; the returned
            // flag is only logged and playback goes ahead either way.
            val sfxPinned = AssistantGlassesSfxRoute.bindPreferredGlassesOutput(
                mp,
                context,
                false,
                "BleManager",
            )
            Timber.tag("BleManager").i("🎧 [LossAlert] setPreferredDevice bound=$sfxPinned")
            // Both listeners release their own player, clear reminderPlayer only if it still
            // refers to that player, and restore volume. The error listener returns true, so no
            // completion callback follows an error.
            mp.setOnCompletionListener {
                if (reminderPlayer === mp) {
                    reminderPlayer = null
                }
                try {
                    mp.release()
                } catch (_: Throwable) {
                }
                restoreReminderVolume()
            }
            mp.setOnErrorListener { _, what, extra ->
                Timber.tag("BleManager").e("❌ [LossAlert] WAV onError what=$what extra=$extra")
                if (reminderPlayer === mp) {
                    reminderPlayer = null
                }
                try {
                    mp.release()
                } catch (_: Throwable) {
                }
                restoreReminderVolume()
                true
            }
            mp.prepare()
            mp.setVolume(1f, 1f)
            mp.start()
            // The throttle window starts here, only after start() has succeeded.
            lastAlertTime = System.currentTimeMillis()
            Timber.tag("BleManager").i("✅ [LossAlert] WAV 播放成功，开始计时 lastAlertTime=$lastAlertTime intervalMs=$ALERT_INTERVAL")
        } catch (e: Throwable) {
            Timber.tag("BleManager").e(e, "❌ [LossAlert] WAV 播放失败: ${e.message}")
            // Any failure, such as an unreadable resource or a prepare error, tears down the
            // half-built player and restores the volumes.
            stopReminderPlayer()
        }
    }

    // 保存上次确认的设备MAC
    private fun saveLastDeviceMac(mac: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes in the background; the new value can be read from the same preferences at
        // once.
        prefs.edit().putString(KEY_LAST_DEVICE_MAC, mac).apply()
    }

    // 获取上次确认的设备MAC
    private fun getLastDeviceMac(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LAST_DEVICE_MAC, null)
    }

    /**
     * 解绑最近一次连接的设备，并清除所有记录
     */
    fun unpairLastDevice() {
        // MAC and name for the log are captured before DeviceInfoManager and the preferences are
        // cleared below; the name falls back to the MAC, then to "unknown".
        val macToLog = DeviceInfoManager.macAddress.takeIf { it.isNotBlank() }
            ?: getLastDeviceMac().orEmpty()
        val nameToLog = DeviceInfoManager.deviceType.takeIf { it.isNotBlank() }
            ?: macToLog.ifBlank { "unknown" }
        // 清除所有保存的设备记录
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removes both the confirmed MAC and the successful-connection record, so the next scan
        // neither auto-connects to the old device nor skips its prompt.
        prefs.edit()
            .remove(KEY_LAST_DEVICE_MAC)
            .remove("LAST_SUCCESS_DEVICE_MAC")
            .remove("LAST_SUCCESS_TIME")
            .apply()

        // 重置全局设备信息
        DeviceInfoManager.isConnected = false
        DeviceInfoManager.version = ""
        DeviceInfoManager.batteryLeft = 0
        DeviceInfoManager.batteryRight = 0
        DeviceInfoManager.privacyLeft = false
        DeviceInfoManager.privacyRight = false
        DeviceInfoManager.macAddress = ""

        // 断开当前连接
        disconnect()

        // 通知UI更新
        val updateIntent = Intent("DEVICE_INFO_UPDATED")
        // disconnect has already broadcast BLE_DEVICE_DISCONNECTED if a link existed; this
        // broadcast tells listeners the device fields were reset.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)

        // 未连接时触发扫描
        if (!isDeviceConnected()) {
            // An external link reported by BleConnectionStatus still counts as connected here, in
            // which case no scan is queued.
            triggerScan("unpair")
        }

        Timber.tag("BleManager").d("🔄 已解绑设备并清除所有记录")
        BindAlignLog.log(
            context = context,
            event = "unbind",
            mac = macToLog.ifBlank { null },
            deviceName = nameToLog,
            outcome = "ok",
            source = "app",
            reason = "ble_unbind",
        )
        Toast.makeText(context, "Bluetooth device unpaired", Toast.LENGTH_SHORT).show()
    }


    /**
     * Fine location is enough on every version; coarse location is accepted only up to Android 9
     * (P).
     */
    private fun hasLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) return true

        // Android 9 及以下版本回退到 ACCESS_COARSE_LOCATION
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
    }

    // 检查手机系统定位是否已开启（Android 12 以下扫描 BLE 需要定位开启）
    private fun isLocationEnabled(): Boolean {
        // An exception while reading provider state is treated as location on, so it does not
        // block scanning.
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * On Android 12+ only BLUETOOTH_SCAN matters; below that, location permission takes its place.
     */
    private fun hasBleScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            hasLocationPermission()
        }
    }

    /**
     * Requests only fine location, with REQUEST_LOCATION_PERMISSION as the request code for the
     * Activity's result callback.
     */
    fun requestLocationPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_LOCATION_PERMISSION
        )
    }

    /**
     * Below Android 12 there is no runtime connect permission, so this returns true there.
     */
    private fun hasBtConnectPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    // Public API 使用默认原因
    fun startScan() = startScan("manual")

    // 内部使用的扫描方法，带原因参数
    internal fun startScan(reason: String) {
        // 首先检查当前是否有经典蓝牙连接
        // 如果用户禁用了蓝牙或没有连接的经典蓝牙设备，不进行BLE扫描
        if (!isAnyClassicBtConnected()) {
            // Without a classic connection no BLE scan starts at all, whatever the reason,
            // including manual calls and retries.
            Timber.tag("BleManager").d("⏸️ 无经典蓝牙连接，跳过 BLE 扫描 ($reason)")
            return
        }
        
        // 如果已有设备连接，拒绝新的扫描请求
        if (isDeviceConnected()) {
            Timber.tag("BleManager").d("📌 已有设备连接（通过 BleManager 或 ble-bridge），拒绝启动扫描 ($reason)")
            return
        }

        // Checks run in order: classic link, existing connection, minimum gap since the last stop,
        // throttle, adapter on, permission and location. Only then is any queued scan cancelled
        // and a new one submitted.
        val now = System.currentTimeMillis()
        
        // 检查最小扫描间隔（距离上次停止扫描）
        if (lastScanStopTime > 0 && now - lastScanStopTime < MIN_SCAN_INTERVAL_MS) {
            // Example: a stop 1,000 ms ago gives a 2,000 ms wait. This retry is posted on
            // scanTriggerHandler directly rather than through pendingScanTrigger, so
            // cancelPendingScan does not remove it; when it fires it rechecks isScanning and the
            // connection.
            val delay = MIN_SCAN_INTERVAL_MS - (now - lastScanStopTime)
            Timber.tag("BleManager").w("⏱️ 扫描间隔过短（${now - lastScanStopTime}ms < ${MIN_SCAN_INTERVAL_MS}ms），延迟 ${delay}ms 后重试 ($reason)")
            
            // 延迟后重试
            scanTriggerHandler.postDelayed({
                if (!isScanning && !isDeviceConnected()) {
                    startScan(reason)
                }
            }, delay)
            return
        }
        
        // 如果已经在扫描中，且距离上次扫描开始时间太短，则忽略此次触发
        if (isScanning && now - lastScanStartTime < SCAN_THROTTLE_MS) {
            Timber.tag("BleManager").d("⏳ 扫描已在进行中，忽略本次触发 ($reason)")
            return
        }

        // 检查蓝牙是否开启
        if (!bluetoothAdapter.isEnabled) {
            Toast.makeText(context, "Please turn on Bluetooth first", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查相应权限
        if (hasBleScanPermission()) {
            // Android 12 以下需检查定位是否开启
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLocationEnabled()) {
                Timber.tag("BleManager").d("❌ 系统定位未开启")
                Toast.makeText(context, "Please enable Location to scan BLE", Toast.LENGTH_SHORT).show()
                return
            }
            // 扫描前移除所有待执行的扫描任务
            cancelPendingScan()

        } else {
            // 安卓12以下且无定位权限时，弹窗申请权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Timber.tag("BleManager").d("❌ 缺少位置权限，请求权限")
                // On older versions without location permission, the request dialog appears only
                // if an Activity is attached; otherwise the call just returns.
                currentActivity()?.let { activity ->
                    requestLocationPermission(activity)
                }
            }
            return
        }

        // 重置提示标志
        hasPrompted = false
        
        // 更新最后扫描时间戳
        lastScanStartTime = now
        
        timber.log.Timber.tag("BleManager").d("🔎 开始扫描（原因: $reason）")
        
        // 创建扫描回调 - 添加防重复处理
        val callback = object : ScanCallback() {
            // Per-callback flag, so only the first result of this scan marks the scan live and
            // clears the failure count.
            private var registered = false
            private fun markRegistered() {
                if (!registered) {
                    registered = true
                    isScanning = true
                    scanFailureCount = 0
                }
            }

            // Results are handled in order: stop if anything is connected; connect to a successful
            // MAC from the last seven days; for the expected device name, connect to the confirmed
            // MAC or prompt once per scan. Everything else is ignored.
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                markRegistered()
                if (isDeviceConnected()) {
                    timber.log.Timber.tag("BleManager").d("🔗 已连接设备（通过 BleManager 或 ble-bridge），终止扫描并忽略结果")
                    stopScan()
                    return
                }
                val device = result?.device ?: return
                val name = device.name ?: "Unknown"
                val address = device.address

                // 如果之前有成功连接的设备信息，优先连接该设备
                val lastSuccessfulMac = getLastSuccessfulDeviceMac()
                // Compares the raw address strings, ignoring case.
                if (lastSuccessfulMac != null && lastSuccessfulMac.equals(address, ignoreCase = true)) {
                    timber.log.Timber.tag("BleManager").d("🎯 扫描到上次成功设备: $address，直接连接")
                    stopScan()
                    connect(device)
                    return
                }

                // Only advertisers whose name equals this exact string can prompt; devices without
                // a name are labelled "Unknown" and never match.
                if (name == "Rennorio AI Glasses" && !hasPrompted) {
                    // 如果之前确认过这个设备，直接连接
                    val last = getLastDeviceMac()
                    if (last != null && last.equals(address, ignoreCase = true)) {
                        timber.log.Timber.tag("BleManager").d("🔄 已记录设备 $last，直接连接")
                        stopScan()
                        connect(device)
                        return
                    }
                    timber.log.Timber.tag("BleManager").d("🔄 未记录设备 $last  --  $hasAlert")

                    // The flag is set and the scan stopped before asking, so further results
                    // cannot open a second prompt.
                    hasPrompted = true
                    stopScan() // 停止扫描，防止后续提示

                    // 广播中的手机 MAC 与本机 MAC 对比（结果未使用）
                    val scanRecord = result.scanRecord
                    val phoneMac = parsePhoneMacFromManufacturerData(scanRecord)
                    val localPhoneMac = getCurrentPhoneBluetoothMac() // 获取当前手机蓝牙MAC
                    if (phoneMac.contains(localPhoneMac.replace(":", "")) || localPhoneMac.contains(phoneMac.replace(":", ""))) {
                    }

                    // The dialog needs a live Activity; a finishing or destroyed one falls through
                    // to the broadcast path.
                    val activity = currentActivity()
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        timber.log.Timber.tag("BleManager").d("🔄 发现新设备，弹窗确认")
                        activity.runOnUiThread {
                            AlertDialog.Builder(activity)
                                .setTitle("New device")
                                .setMessage("Device name: $name")
                                .setPositiveButton("Connect") { _, _ ->
                                    // 记录本次确认过的设备
                                    saveLastDeviceMac(address)
                                    // The confirmed MAC is saved before connecting, so if this
                                    // connection fails the next scan connects to the device
                                    // without asking.
                                    connect(device)
                                }
                                .setNegativeButton("Cancel") { _, _ ->
                                    hasPrompted = false
                                    // Cancel clears the prompt flag and queues a new scan, so the
                                    // same device can be offered again on a later result.
                                    hasAlert = false
                                    if (!isDeviceConnected()) {
                                        triggerScan("prompt-cancel")
                                    }
                                }
                                .setCancelable(false)
                                .show()
                        }
                    } else {
                        // 如果没有Activity可用，发送自定义的广播交给UI层处理
                        timber.log.Timber.tag("BleManager").d("🔄 Activity不可用，发送广播")

                        // 发送广播，让UI层处理弹窗确认
                        val intent = Intent("BLE_PROMPT_CONNECT")
                        // Without a usable Activity, the UI layer receives the name and address.
                        // The scan stays stopped and hasPrompted stays true until the next
                        // startScan.
                        intent.putExtra("device_name", name)
                        intent.putExtra("device_address", address)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                // The mapped text only feeds the log line.
                val errorMsg = when (errorCode) {
                    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "应用注册失败"
                    ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "不支持"
                    ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "内部错误"
                    ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "硬件资源不足"
                    ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "扫描过于频繁"
                    else -> "未知错误"
                }
                timber.log.Timber.tag("BleManager").e("❌ 扫描失败: $errorCode ($errorMsg)")
                // State is cleared as if the scan had stopped, and the stop time feeds the
                // minimum-interval check that the retry will meet.
                registered = false
                isScanning = false
                scanCallback = null
                lastScanStopTime = System.currentTimeMillis()
                if (isDeviceConnected()) {
                    Timber.tag("BleManager").d("⏭️ bridge 已连接，放弃扫描重试")
                    return
                }
                // Example: a first SCAN_FAILED_SCANNING_TOO_FREQUENTLY gives count 1 and a 12,000
                // ms backoff; the count never goes above 5.
                scanFailureCount = (scanFailureCount + 1).coerceAtMost(5)
                val backoff = computeScanRetryDelay(errorCode)
                Timber.tag("BleManager").w("⏱️ ${backoff}ms 后重试扫描 (failCount=$scanFailureCount)")
                // Only one backoff retry is pending at a time; a new failure replaces the previous
                // one.
                cancelScanRetries()
                val retryRunnable = Runnable {
                    if (!isDeviceConnected() && !isScanning) {
                        // strategyIndex cycles 1, 2, 3 with the failure count and is only logged;
                        // every retry calls startScan("manual").
                        val strategyIndex = ((scanFailureCount - 1).coerceAtLeast(0) % 3) + 1
                        Timber.tag("BleManager").d("📅 执行第 $scanFailureCount 次扫描重试（策略${strategyIndex}）")
                        startScan("manual")
                    } else {
                        Timber.tag("BleManager").d("⏭️ 跳过重试（connected=${isDeviceConnected()}, isScanning=$isScanning）")
                    }
                }
                // The retry runs on scanHandler and is stored in scanRetryRunnable, so
                // cancelPendingScan, and stopScan through it, can drop it.
                scanHandler.postDelayed(retryRunnable, backoff)

                scanRetryRunnable = retryRunnable
            }
        }
        // 保存回调，供 stopScan 移除
        scanCallback?.let { old ->
            try {
                // The previous callback is stopped before the new one replaces it, so this manager
                // keeps only one general scan callback registered.
                scanner?.stopScan(old)
            } catch (e: Exception) {
                Timber.tag("BleManager").w("停止上一次扫描失败: ${e.message}")
            }
        }
        scanCallback = callback

        // 设置扫描模式（不使用过滤器，扫描所有设备）
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()

        // Permission is checked again just before submitting, because the system scan call needs
        // it; failing here marks the scan stopped and no callback is registered with the system.
        if (!hasBleScanPermission()) {
            isScanning = false
            lastScanStopTime = System.currentTimeMillis()
            return
        }

        try {
            // Empty filters in balanced mode report every nearby advertiser, and the callback
            // sorts them out. Submitting does not set isScanning; that waits for the first result.
            scanner?.startScan(
                /* filters = */ emptyList<ScanFilter>(),
                /* settings = */ scanSettings,
                /* callback = */ callback
            )
            timber.log.Timber.tag("BleManager").d("📤 已提交扫描请求 ($reason)")
        } catch (ise: IllegalStateException) {
            // An IllegalStateException leads to a retry after 6,000 ms (twice
            // MIN_SCAN_INTERVAL_MS); any other exception only resets the state and does not retry.
            timber.log.Timber.tag("BleManager").e("❌ 启动扫描失败（可能扫描过于频繁）: ${ise.message}")
            isScanning = false
            lastScanStopTime = System.currentTimeMillis()
            
            // 延迟重试
            scanTriggerHandler.postDelayed({
                if (!isScanning && !isDeviceConnected()) {
                    timber.log.Timber.tag("BleManager").i("🔄 重试启动扫描")
                    startScan("retry-after-exception")
                }
            }, MIN_SCAN_INTERVAL_MS * 2)
        } catch (e: Exception) {
            timber.log.Timber.tag("BleManager").e(e, "❌ 启动扫描异常: ${e.message}")
            isScanning = false
            lastScanStopTime = System.currentTimeMillis()
        }
    }

    /**
     * Queues one startScan("retry") 3,000 ms later on scanHandler, after clearing everything
     * cancelPendingScan tracks; the runnable does nothing if connected or already scanning.
     */
    private fun scheduleScanRetry() {
        cancelPendingScan() // 取消已有任务
        val runnable = Runnable {
            if (!isDeviceConnected() && !isScanning) {
                timber.log.Timber.tag("BleManager").d("📅 执行扫描重试")
                startScan("retry")
            } else {
                timber.log.Timber.tag("BleManager").d("⏭️ 跳过重试（connected=${isDeviceConnected()}, isScanning=$isScanning）")
            }
        }
        scanHandler.postDelayed(runnable, SCAN_RETRY_DELAY)
        scanRunnable = runnable
    }

    // 取消所有待执行的扫描任务（在扫描前移除）
    private fun cancelPendingScan() {
        // Removes all three tracked runnables: the scheduled retry, the debounced trigger and the
        // failure backoff. Delayed retries posted directly on scanTriggerHandler are not tracked
        // and stay queued.
        scanRunnable?.let {
            scanHandler.removeCallbacks(it)
            scanRunnable = null
            Timber.tag("BleManager").d("🚫 取消待执行的扫描任务")
        }
        pendingScanTrigger?.let {
            scanTriggerHandler.removeCallbacks(it)
            pendingScanTrigger = null
        }
        cancelScanRetries()
    }

    private fun cancelScanRetries() {
        scanRetryRunnable?.let {
            scanHandler.removeCallbacks(it)
            scanRetryRunnable = null
        }
    }

    /**
     * The delay is base × 2^min(failCount, 3), capped at 30,000 ms. Generic errors give 6,000,
     * 12,000, then 24,000 ms; too-frequent or registration failures give 12,000, 24,000, then the
     * 30,000 cap.
     */
    private fun computeScanRetryDelay(errorCode: Int): Long {
        val base = when (errorCode) {
            ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> MIN_SCAN_INTERVAL_MS * 2
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> 6000L
            else -> SCAN_RETRY_DELAY
        }
        val multiplier = 1 shl (scanFailureCount.coerceAtMost(3))
        return (base * multiplier).coerceAtMost(SCAN_RETRY_MAX_DELAY)
    }

    /**
     * Reacts only to the external link reported by BleConnectionStatus; when only this manager's
     * own link is up, nothing is stopped here.
     */
    private fun ensureScanStoppedWhenBridgeConnected() {
        if (!BleConnectionStatus.isBleConnected(context)) return
        stopScan()
        cancelPendingScan()
    }

    /**
     * Read by the heartbeat, and by onConnected before it restarts the RSSI loop.
     */
    @Volatile
    private var backgroundWorkPaused = false

    /** 后台时暂停经典蓝牙轮询与 RSSI，切回前台时恢复 */
    fun pauseBackgroundWork() {
        // Also stops any scan while an external link exists; the prefs collector and the link
        // itself keep running.
        backgroundWorkPaused = true
        activeCheckHandler.removeCallbacks(activeCheckRunnable)
        rssiCheckHandler.removeCallbacks(rssiCheckRunnable)
        ensureScanStoppedWhenBridgeConnected()
        Timber.tag("BleManager").d("⏸️ 后台轮询已暂停")
    }

    fun resumeBackgroundWork() {
        // This guard keeps repeated resumes from posting duplicate copies of the two loops.
        if (!backgroundWorkPaused) return
        backgroundWorkPaused = false
        // Both loops are reposted whether or not a device is connected at resume time.
        activeCheckHandler.post(activeCheckRunnable)
        rssiCheckHandler.post(rssiCheckRunnable)
        Timber.tag("BleManager").d("▶️ 后台轮询已恢复")
    }

    // 解析制造商数据
    @SuppressLint("DefaultLocale")
    private fun parsePhoneMacFromManufacturerData(scanRecord: ScanRecord?): String {
        // Uses only the first manufacturer-specific entry and returns a label with its byte count
        // followed by the bytes as colon-separated hex; two bytes 0x01 and 0xAB end in 01:AB.
        // Missing data returns a fixed text.
        val manufacturerData = scanRecord?.manufacturerSpecificData ?: return "未找到制造商数据"

        // 直接获取第一个数据
        if (manufacturerData.size() > 0) {
            val data = manufacturerData.valueAt(0)
            val hexString = data.joinToString(" ") { "%02X".format(it) }

            return "非标准格式[${data.size}字节]: ${data.joinToString(":") { "%02X".format(it) }}"
        }

        return "未找到制造商数据"
    }

    /**
     * Returns either the adapter's reported address or a text saying why none was read; the caller
     * only compares the string.
     */
    private fun getCurrentPhoneBluetoothMac(): String {
        return try {
            // 检查蓝牙是否开启
            if (!bluetoothAdapter.isEnabled) {
                return "Bluetooth is turned off"
            }

            // 检查权限
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(
                        android.Manifest.permission.BLUETOOTH_CONNECT
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    return "Missing permission"
                }
            }

            // 获取蓝牙适配器MAC地址
            bluetoothAdapter.address ?: "获取失败（地址为空）"
        } catch (e: Exception) {
            "获取失败: ${e.message ?: "未知错误"}"
        }
    }

    /**
     * With no callback and no running scan, this only clears the queued triggers and retries.
     */
    fun stopScan() {
        // 如果没有扫描回调且不在扫描，则只移除待调度任务并返回
        if (scanCallback == null && !isScanning) {
            cancelPendingScan()
            return
        }

        // On Android 12+ without BLUETOOTH_SCAN the system scan cannot be stopped here, so only
        // the local flags and queued tasks are cleared.
        scanCallback?.let { cb ->
            // stopScan requires BLUETOOTH_SCAN on 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
            ) {
                // cannot stop without permission - just clear flags
                scanCallback = null
                isScanning = false
                lastScanStopTime = System.currentTimeMillis()
                cancelPendingScan()
                return
            }

            // An IllegalArgumentException from stopScan is ignored; the flags below are cleared
            // either way.
            try {
                scanner?.stopScan(cb)
                timber.log.Timber.tag("BleManager").d("🛑 停止扫描并清除回调")
            } catch (e: IllegalArgumentException) {
                // 忽略回调未注册或已被移除的情况
            }
        }
        // ensure state cleared and cancel any pending scan tasks
        scanCallback = null
        isScanning = false
        // Every stop records the time, so a startScan within the next 3,000 ms is postponed.
        lastScanStopTime = System.currentTimeMillis()  // 记录停止时间
        cancelPendingScan()
    }

    /**
     * Each call builds a new JKBleManager; the early return looks only at this manager's flag, not
     * at an external link.
     */
    internal fun connect(device: BluetoothDevice) {
        if (deviceConnected) {
            Timber.tag("BleManager").d("📌 已有设备连接，取消本次连接尝试")
            return
        }
        stopScan()
        // onConnected marks the link, restarts the one-second RSSI loop unless paused, stops
        // scanning and saves the MAC with a timestamp for the seven-day priority record. It then
        // logs the pairing, with the name falling back to the address.
        jkManager = JKBleManager(context).apply {
            onConnected = {
                deviceConnected = true
                rssiCheckHandler.removeCallbacks(rssiCheckRunnable)
                if (!backgroundWorkPaused) startRssiCheckLoop()
                stopScan()

                // 保存成功连接的设备MAC，供下次优先连接
                saveLastSuccessfulDeviceMac(device.address)
                    Timber.tag("BleManager").d("✅ 设备连接成功: ${device.address}，已保存为优先设备")
                val deviceName = runCatching { device.name }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: device.address
                BindAlignLog.log(
                    context = context,
                    event = "pair_success",
                    mac = device.address,
                    deviceName = deviceName,
                    outcome = "ok",
                    source = "app",
                    reason = "ble_pair_success",
                )
            }
            // A disconnect this manager did not request clears the flag, broadcasts
            // BLE_DEVICE_DISCONNECTED and queues a scan with reason "disconnected"; the RSSI loop
            // keeps running and keeps the counters at zero.
            onDisconnectedExternally = {
                deviceConnected = false
                Timber.tag("BleManager").w("🔌 设备断开连接，重置连接状态")
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("BLE_DEVICE_DISCONNECTED"))

                // 断开后触发扫描
                if (!deviceConnected) {
                    triggerScan("disconnected")
                }
            }
        }
        // Because of the safe calls, nothing is queued if jkManager is null; otherwise the request
        // is set with useAutoConnect(false) and retry(3, 100) before enqueue.
        val req = jkManager?.connect(device)
        req?.useAutoConnect(false)?.retry(3, 100)?.enqueue()
    }

    // 保存成功连接的设备MAC
    private fun saveLastSuccessfulDeviceMac(mac: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // LAST_SUCCESS_TIME starts the seven-day validity window that getLastSuccessfulDeviceMac
        // checks.
        prefs.edit()
            .putString("LAST_SUCCESS_DEVICE_MAC", mac)
            .putLong("LAST_SUCCESS_TIME", System.currentTimeMillis())
            .apply()
        Timber.tag("BleManager").d("💾 已保存成功连接的设备: $mac")
    }

    // 获取上次成功连接的设备MAC
    private fun getLastSuccessfulDeviceMac(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val mac = prefs.getString("LAST_SUCCESS_DEVICE_MAC", null)
        val savedTime = prefs.getLong("LAST_SUCCESS_TIME", 0)
        
        // 设备记录有效期：7天
        val currentTime = System.currentTimeMillis()
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. A record exactly that old or older counts as
        // expired and yields null, but it stays in the preferences.
        val validDuration = 7 * 24 * 60 * 60 * 1000L // 7 days
        
        if (mac != null && (currentTime - savedTime) < validDuration) {
            Timber.tag("BleManager").d("📖 读取到上次成功设备: $mac (${(currentTime - savedTime) / 1000 / 60}分钟前)")
            return mac
        } else if (mac != null) {
            Timber.tag("BleManager").d("⏰ 上次成功设备记录已过期: $mac")
        }
        return null
    }


    /**
     * The send helpers check only deviceConnected; a link known only through the external status
     * receives no commands from here.
     */
    fun sendSimpleCommand(cmd: Byte) {
        if (deviceConnected) jkManager?.sendCommand(cmd)
        else Timber.tag("BleManager").w("❌ 未连接设备，无法发送指令")
    }

    fun startRecord(){
        if(deviceConnected) {
            jkManager?.startRecord()
            // After the device command, a recording-start event is also posted through the
            // context's postBleStartRecord.
            context.postBleStartRecord()
        } else Timber.tag("BleManager").w("❌ 未连接设备，无法发送指令")
    }

    fun stopRecord(){
        if(deviceConnected) {
            jkManager?.stoptRecord()
            context.postBleStopRecord()
        } else Timber.tag("BleManager").w("❌ 未连接设备，无法发送指令")
    }

    fun sendWriteCommand(cmd: Byte, data: ByteArray) {
        if (deviceConnected) jkManager?.sendCommand(cmd, data)
        else Timber.tag("BleManager").w("❌ 未连接设备，无法发送指令")
    }

    fun disconnect() {
        // Returns early only when there is neither a flag nor a link object, so a half-open
        // attempt is still torn down.
        if (!deviceConnected && jkManager == null) return
        jkManager?.disconnect()
        jkManager = null
        deviceConnected = false
        Timber.tag("BleManager").d("主动断开连接，重置连接状态")
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("BLE_DEVICE_DISCONNECTED"))
        Toast.makeText(context, "Device disconnected", Toast.LENGTH_SHORT).show()
        // With the RSSI loop removed here, it stays off until the next onConnected or
        // resumeBackgroundWork.
        rssiCheckHandler.removeCallbacks(rssiCheckRunnable)
    }

    /**
     * Either source counts: the own link needs both the flag and the JKBleManager reporting
     * connected, while the external one comes from BleConnectionStatus.
     */
    fun isDeviceConnected(): Boolean {
        val connectedViaJk = deviceConnected && jkManager?.isConnected() == true
        val connectedViaBleState = BleConnectionStatus.isBleConnected(context)

        if (connectedViaBleState && !connectedViaJk) {
            Timber
                .tag("BleManager")
                .v("🔍 设备通过 ble-bridge 连接（ble_state SP）")
        }

        return connectedViaJk || connectedViaBleState
    }


    // 清理方法
    fun onDestroy() {
        // 停止所有扫描
        stopScan()

        // 断开连接
        disconnect()

        // 取消所有Handler
        scanHandler.removeCallbacksAndMessages(null)
        scanTriggerHandler.removeCallbacksAndMessages(null)
        rssiCheckHandler.removeCallbacksAndMessages(null)
        activeCheckHandler.removeCallbacks(activeCheckRunnable)
        // Unlike cleanup, this also cancels the LossAlert collector and disconnects. The coroutine
        // scope cannot be restarted, so the instance is dropped below.
        managerScope.cancel()
        lossPrefsJob?.cancel()
        stopReminderPlayer()
        Timber.tag("BleManager").d("🔌 提醒音频资源已释放")

        if (approveReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(approveReceiver)
            approveReceiverRegistered = false
        }

        // 注销广播接收器
        try {
            if (classicReceiverRegistered) {
                context.unregisterReceiver(classicBtReceiver)
                classicReceiverRegistered = false
            }
        } catch (e: Exception) {
            // 忽略异常
        }

        // With the singleton cleared, the next getInstance builds a new manager, whose init
        // registers the receivers and starts the loops again.
        instance = null
    }

    companion object {
        /**
         * The volatile field plus the re-check inside synchronized means concurrent first calls
         * construct only one manager.
         */
        @Volatile
        private var instance: BleManager? = null
        const val REQUEST_LOCATION_PERMISSION = 1001
        /**
         * Base delay for scheduleScanRetry and for generic failures in computeScanRetryDelay;
         * SCAN_RETRY_MAX_DELAY caps the backoff.
         */
        private const val SCAN_RETRY_DELAY = 3000L
        private const val SCAN_RETRY_MAX_DELAY = 30000L

        fun getInstance(context: Context): BleManager {
            return instance ?: synchronized(this) {
                // Stores the application context, so the long-lived singleton does not keep an
                // Activity alive through its context.
                instance ?: BleManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // 来源防抖/拦截
    private val scanTriggerHandler = Handler(Looper.getMainLooper())

}
