/*
 * Drives a BLE accessory through the Nordic BleManager. It finds a write and a notify
 * characteristic, subscribes to notifications and frames outgoing commands as header, length,
 * command, data and an additive checksum. Incoming frames are checked and parsed into
 * DeviceInfoManager fields and local broadcasts. On connection the library calls
 * isRequiredServiceSupported and then initialize, which queues MTU and notification setup, fires
 * onConnected and starts anti-loss sampling; onDeviceDisconnected undoes this. Anti-loss runs on a
 * main-looper Handler, smooths RSSI over recent reads and raises a callback plus a broadcast once
 * a low, falling signal lasts long enough.
 */
package com.example.dymestyandroid.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.recorder.RecordingService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.UUID

import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data

import timber.log.Timber

/**
 * One instance holds one connection's characteristics and all anti-loss state, so every method
 * here reads and writes the same fields.
 */
class JKBleManager(context: Context) : BleManager(context) {

    companion object{

        private const val TAG = "JKBleManager"

        // BLE UUIDs
        val SERVICE_UUID: UUID = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb")
        /**
         * Outgoing command frames are written to this characteristic; it and the notify
         * characteristic below must both exist in SERVICE_UUID for the connection to be accepted.
         */
        val CHARACTERISTIC_WRITE_UUID: UUID = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_NOTIFY_UUID: UUID = UUID.fromString("0000f001-0000-1000-8000-00805f9b34fb")

        // 数据报文头 (发送: 0x55 0xAA, 接收: 0x55 0xBB)
        private val HEADER_TX = byteArrayOf(0x55.toByte(), 0xAA.toByte())
        /**
         * Incoming frames must start with these two bytes or handleNotification drops them before
         * any length or checksum check.
         */
        private val HEADER_RX = byteArrayOf(0x55.toByte(), 0xBB.toByte())

        /**
         * Used only to stamp the send log in sendCommand with wall-clock time to the millisecond.
         */
        private val TIME_FORMATTER = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    }

    /**
     * Resolved on first use, so the system service is not looked up until a Bluetooth call needs
     * it.
     */
    private val bluetoothManager: BluetoothManager by lazy { context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }

    /**
     * Re-read on every access and may be null on hardware without Bluetooth; initialize treats
     * null the same as a disabled adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager.adapter

    // === 成员变量 ===
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by isRequiredServiceSupported, cleared by onServicesInvalidated; initialize subscribes
     * to it, and both its notifications and its first read feed handleNotification.
     */
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Only kept when the matched characteristic has the notify or indicate property bits; it is
     * subscribed after F001 notifications are enabled.
     */
    private var notifyCharacteristicF000: BluetoothGattCharacteristic? = null
    /**
     * Kept only so that onDeviceDisconnected can refresh this GATT object's service cache.
     */
    private var currentGatt: BluetoothGatt? = null

    // === 连接状态回调 ===
    var onConnected: (() -> Unit)? = null
    /**
     * Invoked from onDeviceDisconnected after the disconnect broadcast and before anti-loss state
     * is reset.
     */
    var onDisconnectedExternally: (() -> Unit)? = null

    // ===============================
    // 精细化防丢参数
    // ===============================

    private data class AntiLossConfig(
        val sampleInterval: Long = 1200,        // RSSI采样间隔（毫秒）
        val sampleCount: Int = 4,               // 平滑采样数量
        val stableThreshold: Int = 10,          // 正常浮动阈值（dBm）
        val triggerDuration: Long = 4000,       // 触发时长（毫秒）
        val rssiDropStep: Int = 8,              // 下降趋势判定值（dBm）
        val dropCheckWindow: Long = 5000,       // 下降判定时间窗口（毫秒）
        val minRssiThreshold: Int = -85,        // 固定最低阈值（dBm）
        val normalRssiMin: Int = -70,           // 正常信号范围下限（dBm）
        val continuousLowCount: Int = 3         // 连续低信号次数
    )

    // 配置实例与状态变量
    private val antiLossConfig = AntiLossConfig()
    /**
     * Sliding window of raw RSSI reads, oldest first, capped at sampleCount entries by
     * processRssiForAntiLoss.
     */
    private val rssiHistory = LinkedList<Int>()
    /**
     * Time of the first sample in the current run of qualifying low samples; null means no
     * low-signal timer is running.
     */
    private var lowRssiStartTime: Long? = null
    /**
     * Non-null only while detection is active; scheduleRssiSampling posts through it with a safe
     * call, so nulling it ends the loop.
     */
    private var antiLossHandler: Handler? = null
    private var lastNormalRssi: Int? = null
    /**
     * Reference point for the dynamic threshold; while it stays null, processRssiForAntiLoss keeps
     * filling the window but makes no judgement.
     */
    private var initialBaseRssi: Int? = null
    /**
     * Keeps the alert to one firing per continuous low period; cleared as soon as a sample no
     * longer qualifies.
     */
    private var isAntiLossAlertTriggered = false
    /**
     * Number of consecutive smoothed samples judged basically low; any sample that is not
     * basically low sets it back to zero.
     */
    private var continuousLowSignalCount = 0
    private var antiLossCallback: (() -> Unit)? = null // 防丢提醒回调

    // ===============================
    // 读取RSSI
    // ===============================

    /**
     * 读取设备当前RSSI值
     * @param callback 信号强度回调（-1000表示读取失败）
     */
    fun readRssiValue(callback: (Int) -> Unit) {
        // -1000 is the sentinel for "no reading" here and in the read failure path; callers
        // compare against it before using the value.
        if (!isConnected) {
            Timber.tag(TAG).w("❌ 设备未连接，无法读取RSSI")
            callback(-1000) // 异常值标识
            return
        }

        // The request goes through the library's queue, so the callback runs later and
        // asynchronously, not before this method returns.
        readRssi()
            .with { _, rssi ->
                Timber.tag(TAG).d("📶 读取RSSI成功: $rssi dBm")
                callback(rssi)
            }
            .fail { _, status ->
                Timber.tag(TAG).e("❌ 读取RSSI失败，状态码: $status")
                callback(-1000)
            }
            .enqueue()
    }

    // ===============================
    // 防丢检测核心逻辑（分层判定机制）
    // ===============================

    /**
     * 开启防丢检测
     */
    fun startAntiLossDetection() {
        // Without a connection no baseline can be read, so detection is not armed; initialize
        // calls this only after the connection is set up.
        if (!isConnected) {
            Timber.tag(TAG).w("❌ 设备未连接，无法启动防丢检测")
            return
        }

        // 初始化定时任务
        antiLossHandler = Handler(Looper.getMainLooper())

        // 初始获取基准RSSI
        readRssiValue { rssi ->
            if (rssi != -1000) {
                // The baseline arrives asynchronously. Samples processed before it lands are still
                // added to the window but skip all threshold checks.
                lastNormalRssi = rssi
                initialBaseRssi = rssi
                Timber.tag(TAG).i("📌 建立防丢基准：初始=$rssi dBm，正常信号下限=${antiLossConfig.normalRssiMin} dBm")
            }
        }

        // 启动采样
        scheduleRssiSampling()
    }

    /**
     * 停止防丢检测
     */
    fun stopAntiLossDetection() {
        // Removing every pending message and nulling the handler stops the self-rescheduling
        // sample loop on both paths: a runnable already running reaches a null handler.
        antiLossHandler?.removeCallbacksAndMessages(null)
        antiLossHandler = null
        rssiHistory.clear()

        // 重置所有状态
        lowRssiStartTime = null
        isAntiLossAlertTriggered = false
        continuousLowSignalCount = 0
        // Clearing the base means a later start must read a fresh baseline before any low-signal
        // judgement happens.
        initialBaseRssi = null

        Timber.tag(TAG).i("🛑 停止防丢检测，已重置所有状态")
    }

    /**
     * 定时采样调度
     */
    private fun scheduleRssiSampling() {
        // Each tick posts the next one after sampleInterval, 1200 ms by default, giving a
        // fixed-rate loop on the main thread until the handler is removed or nulled.
        antiLossHandler?.postDelayed({
            // A dropped link ends detection from inside the loop, so no reads are queued against a
            // disconnected device.
            if (!isConnected) {
                stopAntiLossDetection()
                return@postDelayed
            }

            readRssiValue { currentRssi ->
                if (currentRssi != -1000) {
                    processRssiForAntiLoss(currentRssi)
                }
            }

            // The next tick is scheduled right away rather than after the RSSI read returns, so
            // failed or slow reads never stall the loop; a failed read just skips that sample.
            scheduleRssiSampling() // 循环采样
        }, antiLossConfig.sampleInterval)
    }

    /**
     * 核心判定逻辑（分层防丢机制）
     */
    private fun processRssiForAntiLoss(currentRssi: Int) {
        // 1. 平滑处理
        rssiHistory.add(currentRssi)
        // Keeps only the newest sampleCount values. Example with 4: after reads -60, -62, -70, -75
        // a new -80 drops -60, leaving -62, -70, -75, -80.
        if (rssiHistory.size > antiLossConfig.sampleCount) {
            rssiHistory.removeAt(0)
        }
        // Integer average truncated toward zero. Example: -62, -70, -75, -80 averages to -71.75,
        // which becomes -71.
        val avgRssi = rssiHistory.average().toInt()

        Timber.tag(TAG).d("📊 防丢RSSI：原始=$currentRssi, 平滑=$avgRssi, " +
                "历史=$rssiHistory, 连续低信号次数=$continuousLowSignalCount")

        // Only a successful initial read sets this, so detection stays passive until then.
        if (initialBaseRssi != null) {
            // 2. 分层阈值判定（动态阈值 + 固定底线）
            val dynamicThreshold = initialBaseRssi!! - 15  // 动态：基于初始值下降15dB
            val fixedMinThreshold = antiLossConfig.minRssiThreshold // 固定底线
            // The higher of the two becomes the limit. Example: base -60 gives dynamic -75 against
            // fixed -85, so the limit is -75; base -75 gives -90, so the fixed -85 applies.
            val threshold = maxOf(dynamicThreshold, fixedMinThreshold) // 取较高的下限

            Timber.tag(TAG).d("📏 低信号阈值：动态=${dynamicThreshold} dBm，固定下限=${fixedMinThreshold} dBm，最终=$threshold dBm")

            // 3. 基础低信号判定
            val isBasicLow = avgRssi <= threshold && avgRssi < antiLossConfig.normalRssiMin
            // 4. 连续低信号判定
            continuousLowSignalCount = if (isBasicLow) continuousLowSignalCount + 1 else 0
            // With the default of 3, the third low average in a row is the first that can count
            // toward the timer.
            Timber.tag(TAG).d("🔴 有效低信号=$isBasicLow，连续低信号次数=$continuousLowSignalCount")

            // 5. 综合判定（满足所有条件才计时）
            val isRssiFluctuationSmall = isRssiFluctuationSmall()
            val isRssiTrendingDown = isRssiTrendingDown()
            // At this point this is just the library's isConnected flag, the same check the
            // sampling loop makes before each read.
            val isConnectionStable = checkConnectionStability()

            // The timer starts only after three consecutive low averages and an oldest-to-newest
            // drop of at least 8 dBm. Once the timer runs, the drop is no longer required; if any
            // other condition fails on a later sample, the timer and the alert flag both reset.
            val isTrulyLow = isBasicLow &&
                    continuousLowSignalCount >= antiLossConfig.continuousLowCount &&
                    (isRssiTrendingDown || lowRssiStartTime != null) &&
                    isConnectionStable

            Timber.tag(TAG).d(
                "🔍 防丢判断：有效低信号=$isBasicLow, " +
                        "连续次数达标=${continuousLowSignalCount >= antiLossConfig.continuousLowCount}, " +
                        "下降趋势=$isRssiTrendingDown, " +
                        "连接稳定=$isConnectionStable → 是否触发=$isTrulyLow"
            )

            // 6. 状态更新与触发
            if (isTrulyLow) {
                // The first qualifying sample only starts the timer; later ones measure elapsed
                // time against triggerDuration.
                handleLowRssiDuration()
            } else {
                // Any sample that stops qualifying clears both the timer and the fired flag, so a
                // new low period must run its full duration again before a second alert.
                lowRssiStartTime = null
                isAntiLossAlertTriggered = false

                // 仅在明确稳定+正常信号时更新基准
                if (avgRssi >= antiLossConfig.normalRssiMin && isRssiFluctuationSmall) {
                    // Only averages at or above normalRssiMin from a full, steady window replace
                    // this value; initialBaseRssi, which the threshold uses, is not changed here.
                    lastNormalRssi = avgRssi
                    Timber.tag(TAG).i("📌 更新防丢基准（正常信号范围）：$avgRssi dBm")
                }
            }
        }
    }

    /**
     * 工具函数：信号浮动值是否很小（历史采样的最大值与最小值之差）
     */
    private fun isRssiFluctuationSmall(): Boolean {
        // A window that is not yet full is never reported as steady.
        if (rssiHistory.size < antiLossConfig.sampleCount) return false
        val max = rssiHistory.maxOrNull() ?: 0
        val min = rssiHistory.minOrNull() ?: 0
        // Example: a window of -60, -63, -58, -66 spans 8 dBm, within the default 10, so it counts
        // as steady.
        return (max - min) <= antiLossConfig.stableThreshold
    }

    /**
     * 工具函数：信号是否持续下降（轻微下降趋势检测）
     */
    private fun isRssiTrendingDown(): Boolean {
        // A partly filled window never reports a downward trend.
        if (rssiHistory.size < antiLossConfig.sampleCount) return false

        // 采样结果需覆盖足够时间窗口（至少半个dropCheckWindow）
        val timeWindow = antiLossConfig.sampleInterval * (rssiHistory.size - 1)
        // With defaults a full window spans 1200 × 3 = 3600 ms, more than half of the 5000 ms drop
        // window (2500 ms), so this check passes once the window is full.
        if (timeWindow < antiLossConfig.dropCheckWindow / 2) return false

        val oldest = rssiHistory.first() // 最早的采样值
        val newest = rssiHistory.last() // 最新的采样值
        // Only the two ends of the window count, not the slope between them. Example: -62 oldest
        // and -72 newest drop by 10, meeting the default step of 8.
        val dropValue = oldest - newest

        val isTrendingDown = dropValue >= antiLossConfig.rssiDropStep

        Timber.tag(TAG).d("📉 趋势判断：最早=$oldest, 最新=$newest, 下降值=$dropValue dBm, 是否下降=$isTrendingDown")
        return isTrendingDown
    }

    /**
     * 工具函数：连接稳定性检测
     */
    private fun checkConnectionStability(): Boolean {
        return isConnected
    }

    /**
     * 处理低信号持续时长
     */
    private fun handleLowRssiDuration() {
        // Uses wall-clock time, so elapsed time follows real sample arrival rather than counting
        // samples.
        val currentTime = System.currentTimeMillis()

        if (lowRssiStartTime == null) {
            lowRssiStartTime = currentTime
            Timber.tag(TAG).d("⏱️ 开始计时低信号持续时间，起始时间=$currentTime")
            return
        }

        // Example with defaults: timer starts at t0; samples arrive about 1200, 2400, 3600 and
        // 4800 ms later, and the one at about 4800 ms is the first with at least 4000 ms elapsed,
        // so it fires.
        val duration = currentTime - lowRssiStartTime!!

        when {
            // 达到触发阈值，且未触发过防丢提醒
            duration >= antiLossConfig.triggerDuration && !isAntiLossAlertTriggered -> {
                // Fires the registered callback and the ANTI_LOSS_ALERT local broadcast exactly
                // once, then sets the flag; later samples in the same low period take the else
                // branch.
                Timber.tag(TAG).w("🚨 触发防丢提醒！低信号持续${duration/1000}秒（达标${antiLossConfig.triggerDuration/1000}秒）")
                isAntiLossAlertTriggered = true
                antiLossCallback?.invoke() // 触发回调
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ANTI_LOSS_ALERT")) // 发送广播
            }
            // 其余情况：打印持续时长
            else -> {
                Timber.tag(TAG).d("⏱️ 低信号持续${duration/1000}秒（未达标${antiLossConfig.triggerDuration/1000}秒）")
            }
        }
    }

    /**
     * 设置防丢提醒回调（供外部监听）
     */
    fun setAntiLossCallback(callback: () -> Unit) {
        // A single slot: a later call replaces the earlier listener.
        this.antiLossCallback = callback
    }

    // ===============================
    // GATT 回调
    // ===============================

    override fun getGattCallback(): BleManagerGattCallback = object : BleManagerGattCallback() {
        // Called by the library after service discovery and before initialize. Returning false
        // rejects the device, so both characteristics must be found here.
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            // Stored before validation, so the cache refresh on disconnect also works for devices
            // this check rejects.
            currentGatt = gatt

            // 打印所有服务和特征以便 debug
            gatt.services.forEach { service ->
                Timber.tag(TAG).i("🔍 服务: ${service.uuid}")
                service.characteristics.forEach { char ->
                    Timber.tag(TAG).i("   ↳ 特征: ${char.uuid}, 属性: ${char.properties}")

                    // Picks characters 4–7 of the UUID string. Example:
                    // "0000f001-0000-1000-8000-00805f9b34fb" gives "F001"; this matches
                    // characteristics in any service, not just SERVICE_UUID.
                    when (char.uuid.toString().substring(4, 8).uppercase()) {
                        "F001" -> notifyCharacteristic = char
                        "F000" -> if (char.properties and 0x30 != 0) notifyCharacteristicF000 = char // NOTIFY | INDICATE
                        "F002" -> writeCharacteristic = char
                    }
                }
            }

            // 获取目标服务中的特征
            val service = gatt.getService(SERVICE_UUID)
            // These lookups overwrite the loop's F001 and F002 picks, so only characteristics
            // inside SERVICE_UUID count toward the return value; an absent service leaves both
            // null.
            writeCharacteristic = service?.getCharacteristic(CHARACTERISTIC_WRITE_UUID)
            notifyCharacteristic = service?.getCharacteristic(CHARACTERISTIC_NOTIFY_UUID)

            return writeCharacteristic != null && notifyCharacteristic != null
        }

        // Permission checks are done by hand in getConnectedBluetoothDevices, so the lint warning
        // is suppressed here.
        @SuppressLint("MissingPermission")
        override fun initialize() {
            Timber.tag(TAG).w("initialize")

            // 1. 检查系统蓝牙适配器状态
            val adapter = bluetoothAdapter
            // When Bluetooth is off, nothing is queued and neither onConnected nor anti-loss
            // detection starts; the UI learns of it only through the BLUETOOTH_STATE_CHANGED
            // broadcast with enabled=false.
            if (adapter == null || !adapter.isEnabled) {
                Timber.tag(TAG).w("❌ 系统蓝牙未开启，终止BLE初始化")
                notifyBluetoothStateChanged(false) // 通知UI蓝牙关闭
                return
            }

            // 2. 检查是否有已连接的蓝牙设备
            val connectedDevices = getConnectedBluetoothDevices()
            // An empty list also covers missing BLUETOOTH_CONNECT permission, so the UI then
            // receives both the permission and the no-device broadcasts.
            if (connectedDevices.isEmpty()) {
                Timber.tag(TAG).w("❌ 无已连接的蓝牙设备，不执行扫描")
                notifyNoConnectedDevices() // 通知UI无设备
                return
            }

            // 3. 有设备时打印并执行后续操作
            printConnectedDevices(connectedDevices)
            // Queued first, so the library runs the MTU change before the notification requests
            // that follow in the same queue.
            requestMtu(247).enqueue()

            // 订阅 F001 通知
            notifyCharacteristic?.let { char ->
                // 先强制禁用（重置状态）
                disableNotifications(char).enqueue()

                // 绑定通知回调
                setNotificationCallback(char).with { _, data ->
                    data.value?.let { value ->
                        Timber.tag(TAG).i("📥 通知: ${toHexString(value)}")
                        // Each notification value goes straight to the frame parser; bytes that
                        // are not a valid frame are logged and dropped there.
                        handleNotification(value)
                    }
                }

                // 开启通知
                enableNotifications(char)
                    .done {
                        // Everything in this block waits for F001 notifications to be on, so init
                        // command responses cannot arrive before the subscription exists.
                        Timber.tag(TAG).i("✅ F001 通知已开启")

                        // 开启通知后，主动读取一次特征
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Reads F001 once 300 ms after subscribing and parses the value like a
                            // notification, picking up anything the device put there before the
                            // subscription.
                            readCharacteristic(char).with { _, data ->
                                data.value?.let { value ->
                                    Timber.tag(TAG).i("📖 首次读取 F001: ${toHexString(value)}")
                                    handleNotification(value)
                                }
                            }.enqueue()
                        }, 300) // 延迟 300ms 再读

                        // 开启 F000 通知
                        notifyCharacteristicF000?.let { charF000 ->
                            setNotificationCallback(charF000).with { _, data ->
                                data.value?.let { value ->
                                    Timber.tag(TAG).i("📥 F000 通知: ${toHexString(value)}")
                                    // F000 frames go through the same parser, so they need the
                                    // same header, length and checksum format as F001 frames.
                                    handleNotification(value)
                                }
                            }
                            // Queued inside the done callback, so it runs only after F001
                            // notifications were enabled successfully; a missing F000 is skipped
                            // silently.
                            enableNotifications(charF000).enqueue()
                        }

                        // 初始化设备信息
                        sendInitCommands()
                    }
                    .fail { _, status -> Timber.tag(TAG).e("❌ 开启 F001 通知失败: $status") }
                    .enqueue()
            } ?: Timber.tag(TAG).e("❌ 未找到 F001 特征")

            // 连接成功，启动防丢检测
            onConnected?.invoke()
            // This runs as soon as the setup requests are queued, without waiting for them to
            // finish, so the first baseline read joins the same queue behind them.
            startAntiLossDetection()
        }

        // Library callback for any disconnect. Tears down in order: cache refresh, device info
        // reset, UI broadcasts, external callback and then anti-loss state.
        override fun onDeviceDisconnected() {
            Timber.tag(TAG).w("🔌 设备已断开")
            // Refreshes the cached service table so the next connection rediscovers services
            // rather than reusing stale ones.
            currentGatt?.let { gatt -> refreshDeviceCache(gatt) }
            DeviceInfoManager.clear()
            // Broadcast right after the clear, so listeners re-read DeviceInfoManager in its
            // cleared state.
            notifyDeviceInfoChanged()
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("BLE_DEVICE_DISCONNECTED"))
            onDisconnectedExternally?.invoke()

            // 设备断开，停止防丢检测
            stopAntiLossDetection()
        }

        // Called when the device's service table changes. sendCommand then logs instead of writing
        // until isRequiredServiceSupported runs again.
        override fun onServicesInvalidated() {
            // 服务无效 → 清空本地持有的引用
            writeCharacteristic = null
            notifyCharacteristic = null
        }

        @SuppressLint("MissingPermission")
        private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
            return try {
                // refresh is looked up by reflection because it is hidden in the public
                // BluetoothGatt API; its Boolean result is passed back.
                gatt::class.java.getMethod("refresh").apply {
                    isAccessible = true
                }.invoke(gatt) as Boolean
            } catch (e: Throwable) {
                // Any reflection or invoke failure counts as a failed refresh and returns false,
                // so a disconnect never throws from here.
                Timber.tag(TAG).w(e, "%s", "Couldn't refresh cache")
                false
            }
        }
    }

    /**
     * 获取已连接的 GATT 设备
     * @return 已连接设备列表
     */
    @SuppressLint("MissingPermission")
    private fun getConnectedBluetoothDevices(): List<BluetoothDevice> {
        // 1. 权限检查（Android 12+ 必须）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (API 31) and above require this runtime permission for
            // getConnectedDevices; older versions skip the check.
            val hasConnectPermission = context.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasConnectPermission) {
                Timber.tag(TAG).w("❌ 缺少 BLUETOOTH_CONNECT 权限，无法获取已连接设备")
                // Returning an empty list here makes initialize stop, exactly as if no device were
                // connected.
                notifyPermissionMissing() // 通知UI权限缺失
                return emptyList()
            }
        }

        // 2. 获取已连接设备（BluetoothProfile.GATT）
        val connectedDevices = mutableListOf<BluetoothDevice>()

        // GATT（BLE 设备）
        try {
            // Asks for devices the system lists as GATT-connected, which includes the current
            // connection, not a scan.
            val gattDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
            connectedDevices.addAll(gattDevices)
        } catch (e: IllegalArgumentException) {
            // The manager throws this for profiles it does not accept, so failure leaves the list
            // empty instead of crashing initialize.
            Timber.tag(TAG).e(e, "%s", "❌ 设备不支持GATT Profile")
        }

        // 3. 过滤重复设备（同地址只保留一个）
        val uniqueDevices = connectedDevices.distinctBy { it.address }
        // distinctBy keeps the first device seen for each address, so each address appears once.
        return uniqueDevices
    }

    /**
     * 打印已连接的蓝牙设备信息
     * @param devices 已连接设备列表
     */
    @SuppressLint("MissingPermission")
    private fun printConnectedDevices(devices: List<BluetoothDevice>) {
        Timber.tag(TAG).i("📱 已连接的蓝牙设备列表（共${devices.size}个）：")
        devices.forEachIndexed { index, device ->
            val connectType = when (device.type) {
                BluetoothDevice.DEVICE_TYPE_DUAL -> "双模设备"
                BluetoothDevice.DEVICE_TYPE_LE -> "BLE设备"
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典蓝牙设备"
                else -> "未知类型"
            }
            Timber.tag(TAG).i("   ${index + 1}. 名称: ${device.name ?: "未知名称"}")
            Timber.tag(TAG).i("      地址: ${device.address}")
            Timber.tag(TAG).i("      类型: $connectType")
            Timber.tag(TAG).i("      配对状态: ${if (device.bondState == BluetoothDevice.BOND_BONDED) "已配对" else "未配对"}")
        }
    }

    // ===============================
    // 指令发送相关
    // ===============================
    fun startRecord() {
        // Same packet that handleNotification sends back as acknowledgement when the device
        // reports command 0x08.
        sendCommand(0x08, byteArrayOf(0x00))
    }

    fun stoptRecord() {
        // Same packet that handleNotification sends back as acknowledgement when the device
        // reports command 0x09.
        sendCommand(0x09, byteArrayOf(0x00))
    }

    /**
     * The payload defaults to empty, so query commands send a six-byte-shorter frame with length
     * byte 0x02.
     */
    fun sendCommand(cmd: Byte, data: ByteArray = byteArrayOf()) {
        val packet = buildPacket(cmd, data)
        val timeStr = TIME_FORMATTER.format(Date())
        Timber.tag(TAG).i("🕒 [$timeStr] 🚀 发送带参数命令: cmd=0x${toHex(cmd)}, 参数: ${toHexString(data)}, 数据包: ${toHexString(packet)}")
        // Queued in the library's request order; if the write characteristic was never found or
        // was invalidated, the command is logged and dropped.
        writeCharacteristic?.let { writeCharacteristic(it, Data(packet)).enqueue() }
            ?: Timber.tag(TAG).e("❌ 写特征不存在，无法发送")
    }

    private fun buildPacket(cmd: Byte, data: ByteArray = byteArrayOf()): ByteArray {
        // Counts the length byte and command byte plus data, not the header or checksum. Example:
        // one data byte gives 0x03.
        val length = (data.size + 2).toByte()
        val packetBeforeChecksum = HEADER_TX + byteArrayOf(length, cmd) + data
        // Low byte of the unsigned byte sum. Example: 55 AA 03 08 00 sums to 266 = 0x10A, so the
        // checksum is 0x0A and the frame is 55 AA 03 08 00 0A.
        val checksum = (packetBeforeChecksum.sumOf { it.toInt() and 0xFF } and 0xFF).toByte()
        return packetBeforeChecksum + byteArrayOf(checksum)
    }

    /** 获取版本型号 **/
    fun getDeviceType() = sendCommand(0x00)
    /** 设备ID地址 MAC **/
    fun getDeviceId() = sendCommand(0x01)
    /** 电池状态 **/
    fun getBatteryLevel() = sendCommand(0x02)
    /** 版本号 **/
    fun getFirmwareVersion() = sendCommand(0x03)
    /** 设备音量 **/
    fun getVolume() = sendCommand(0x04)
    /** 隐私模式开关 **/
    fun getPrivacyStatus() = sendCommand(0x05)
    /** 开始翻译 **/
    fun startTranslate() = sendCommand(0x06)
    /** 退出翻译 **/
    fun stopTranslate() = sendCommand(0x07)

    // ===============================
    // 通知处理
    // ===============================
    private fun handleNotification(bytes: ByteArray) {
        // Five bytes is the smallest complete frame: header, length, command and checksum with an
        // empty payload.
        if (bytes.size < 5 || !bytes.startsWith(HEADER_RX)) {
            Timber.tag(TAG).w("⚠️ 非法通知: ${toHexString(bytes)}")
            return
        }

        val length = bytes[2].toInt() and 0xFF
        // Frames shorter than the declared length are dropped without a log; bytes after index 2 +
        // length are ignored.
        if (bytes.size < 3 + length) return

        val cmd = bytes[3].toInt() and 0xFF
        // Bytes from index 4 up to 1 + length, so the payload holds length − 2 bytes. Example: 55
        // BB 04 02 50 4B cs gives payload 50 4B.
        val payload = bytes.sliceArray(4 until 2 + length)
        val checksum = bytes[2 + length]
        // Same rule as buildPacket: the low byte of the sum of all bytes before the checksum,
        // header included.
        val expected = (bytes.sliceArray(0 until 2 + length).sumOf { it.toInt() and 0xFF } and 0xFF).toByte()

        if (checksum != expected) {
            Timber.tag(TAG).e("❌ CRC 校验失败 expect=${toHex(expected)} got=${toHex(checksum)}")
            return
        }

        Timber.tag(TAG).i("📦 数据内容: ${toHexString(bytes)}")
        Timber.tag(TAG).i("🔍 Header: ${toHexString(HEADER_RX)}, Cmd: 0x${toHexString(cmd)}")

        // Signed first byte, or null for an empty payload; only the command 0x00 branch uses it.
        val value = payload.getOrNull(0)?.toInt()

        when (cmd) {
            // Any value other than 0, 1 or 2, including an empty payload, is stored as "Unknown".
            0x00 -> DeviceInfoManager.deviceType = when (value) {
                0 -> "TWS"; 1 -> "头戴"; 2 -> "OWS"; else -> "Unknown"
            }
            // Every payload byte becomes two hex digits joined by colons. Example: payload AA BB
            // gives "AA:BB".
            0x01 -> DeviceInfoManager.macAddress = toHexString(payload, ":")
            0x02 -> {
                // Masked to 0–255, so 0x50 reads as 80; a missing byte is stored as -1.
                DeviceInfoManager.batteryLeft = payload.getOrNull(0)?.toInt()?.and(0xFF) ?: -1
                DeviceInfoManager.batteryRight = payload.getOrNull(1)?.toInt()?.and(0xFF) ?: -1
            }
            0x03 -> {
                val major = payload.getOrNull(0)?.toInt() ?: 0
                val minor = payload.getOrNull(1)?.toInt() ?: 0
                DeviceInfoManager.version = "V$major.$minor"
            }
            0x04 -> {
                DeviceInfoManager.volumeLeft = payload.getOrNull(0)?.toInt()?.and(0xFF) ?: -1
                DeviceInfoManager.volumeRight = payload.getOrNull(1)?.toInt()?.and(0xFF) ?: -1
            }
            0x05 -> {
                DeviceInfoManager.privacyLeft = payload.getOrNull(0) == 0x01.toByte()
                DeviceInfoManager.privacyRight = payload.getOrNull(1) == 0x01.toByte()
                Timber.tag(TAG).i("隐私 - 左：${DeviceInfoManager.privacyLeft}")
                Timber.tag(TAG).i("隐私 - 右：${DeviceInfoManager.privacyRight}")
            }
            // The device reports a record start; the app echoes the same command as an
            // acknowledgement, broadcasts BLE_START_RECORD and starts the recording service.
            0x08 -> {
                Timber.tag(TAG).i("🎙️ 收到开始录音命令响应 → 准备发送确认命令")
                // 发确认命令
                sendCommand(0x08, byteArrayOf(0x00))
                // 1. 发送广播通知开始录音
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("BLE_START_RECORD"))

                // 2. 启动录音服务
                RecordingService.start(context)
                Timber.tag(TAG).i("已发送 BLE_START_RECORD")
            }

            // Handled like 0x08 but stops the service, and no broadcast is sent.
            0x09 -> {
                Timber.tag(TAG).i("🛑 收到结束录音命令响应 → 准备发送确认命令")
                // 发确认命令
                sendCommand(0x09, byteArrayOf(0x00))
                // 停止录音服务
                RecordingService.stop(context)
                Timber.tag(TAG).i("已调用 RecordingService.stop(context)")
            }
            else -> Timber.tag(TAG).i("🎧 业务响应 cmd=0x${toHexString(cmd)} payload=${toHexString(payload)}")
        }

        // Reached for every frame that passes the checks, unknown commands included, so any valid
        // frame marks the device as connected and triggers DEVICE_INFO_UPDATED.
        DeviceInfoManager.isConnected = true
        notifyDeviceInfoChanged()
    }

    /**
     * The five queries go out at 0, 400, 800, 1200 and 1600 ms; each response is handled
     * separately as it arrives through handleNotification.
     */
    private fun sendInitCommands() {
        val commands = listOf(
            ::getDeviceType,
            ::getDeviceId,
            ::getBatteryLevel,
            ::getFirmwareVersion,
            ::getPrivacyStatus
        )

        // A new main-looper Handler that is never stored, so stopAntiLossDetection cannot cancel
        // these posts; they run even after a disconnect.
        Handler(Looper.getMainLooper()).run {
            commands.forEachIndexed { index, cmd ->
                postDelayed({
                    Timber.tag(TAG).d("🕒 执行初始化指令 ${index + 1}")
                    // Each sendCommand call checks the write characteristic when it runs, so a
                    // command posted before an invalidation is dropped with a log.
                    cmd()
                }, index * 400L) // 每条指令间隔 400ms
            }
        }
    }

    /**
     * 通知UI蓝牙状态变化
     * @param isOn true=已开启，false=已关闭
     */
    private fun notifyBluetoothStateChanged(isOn: Boolean) {
        // Sent by initialize only with false, when the adapter is missing or disabled.
        val intent = Intent("BLUETOOTH_STATE_CHANGED").apply {
            putExtra("enabled", isOn)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 通知UI无已连接设备
     */
    private fun notifyNoConnectedDevices() {
        // Broadcast when the connected-device list is empty, which also happens after a
        // missing-permission result.
        val intent = Intent("NO_CONNECTED_DEVICES")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 通知UI权限缺失
     */
    private fun notifyPermissionMissing() {
        val intent = Intent("BLUETOOTH_PERMISSION_MISSING")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun notifyDeviceInfoChanged() {
        // Carries no extras; listeners read the current values from DeviceInfoManager themselves.
        val intent = Intent("DEVICE_INFO_UPDATED")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    // ===============================
    // 工具函数
    // ===============================
    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        // A short array fails at once, so the index loop never goes past its end.
        if (this.size < prefix.size) return false
        for (i in prefix.indices) if (this[i] != prefix[i]) return false
        return true
    }

    /**
     * Java formatting turns a negative Byte into its unsigned value, so 0xAA prints "AA" and not a
     * sign-extended form.
     */
    @SuppressLint("DefaultLocale")
    private fun toHex(byte: Byte): String = String.format("%02X", byte)

    // ===============================
    // 工具函数：字节数组转可读十六进制字符串（兼容 Byte 和 Int）
    // ===============================

    private fun toHexString(bytes: ByteArray, separator: String = " ") =
        bytes.joinToString(separator) { toHex(it) }

    /**
     * Callers pass values already masked to 0–255, which always print as two uppercase hex digits.
     */
    @SuppressLint("DefaultLocale")
    private fun toHexString(byte: Int): String {
        return String.format("%02X", byte)
    }
}
