/*
 * Keeps one BLE GATT link to the glasses, frames the commands sent to them and decodes the frames
 * they send back. A caller reaches it through the companion wrappers after init(); connect goes
 * through connectInternal to connectGatt, and then gattCallback walks service discovery, the
 * notification subscription and a timed burst of info queries. Each decoded notification fans out
 * to intent broadcasts, the ble_state preferences, the companion callbacks and BleMonitor's cache.
 * Recording start and stop commands from the device drive RecordingService and are mirrored in the
 * bridge_record preferences. Every link-down path clears the GATT fields and publishes a cleared
 * device state, and the callback and the manager share the gatt, writeChar, notifyChar and RSSI
 * fields.
 */
package com.rennorio.blebridge.ble

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.rennorio.blebridge.audio.BridgeAudioRouteHold
import com.rennorio.blebridge.logging.BridgeDailyLog
import com.rennorio.blebridge.logging.BridgeTimberBootstrap
import com.rennorio.blebridge.rec.RecordingService
import timber.log.Timber
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide singleton: the constructor is private and only the companion's init creates the
 * instance, always from the application context so no Activity is held.
 */
class BleConnectionManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "BleMonitor - BleConnectionManager"
        private const val FLAP_DIAG_TAG = "BleFlapDiag"

        private const val RSSI_UPDATE_BROADCAST_INTERVAL_MS = 500L

        private const val ACTION_DEVICE_INFO_UPDATED = "DEVICE_INFO_UPDATED"
        private const val K_VERSION = "version"
        private const val K_BATT_LEFT = "batteryLeft"
        private const val K_BATT_RIGHT = "batteryRight"
        private const val K_PRIV_LEFT = "privacyLeft"
        private const val K_PRIV_RIGHT = "privacyRight"
        private const val K_MAC = "mac"
        private const val K_DEVICE_TYPE = "deviceType"

        private const val SP_BLE_STATE = "ble_state"
        const val K_BLE_CONNECTED_MAC = "ble_connected_mac"
        const val SP_BLE_STATE_NAME = SP_BLE_STATE
        private const val SP_BRIDGE_RECORD = "bridge_record"
        private const val SP_KEY_IS_RECORDING = "is_recording"
        private const val SP_KEY_STARTED_AT = "started_at_ms"
        private const val SP_KEY_UPDATED_AT = "state_updated_at"

        /**
         * Set once by init and never cleared, so after init every companion wrapper below acts on
         * this one object for the life of the process.
         */
        private var instance: BleConnectionManager? = null

        val SERVICE_UUID: UUID = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb")
        val CHAR_WRITE_UUID: UUID = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb")
        val CHAR_NOTIFY_UUID: UUID = UUID.fromString("0000f001-0000-1000-8000-00805f9b34fb")

        private val HEADER_TX = byteArrayOf(0x55.toByte(), 0xAA.toByte())
        private val HEADER_RX = byteArrayOf(0x55.toByte(), 0xBB.toByte())

        private val debounceMs: Long = 800L

        /** ACTION_PREPARE_FOR_BLE_RECORD — 请求主进程释放麦克风的有序广播 */
        private const val ACTION_PREPARE_FOR_BLE_RECORD = "com.rennorio.dymestyandroid.action.PREPARE_FOR_BLE_RECORD"

        private var lastStartIndicationTs: Long = 0L
        private var lastStopIndicationTs: Long = 0L

        // —— 模式开关（外部可配置）——
        var useServiceMode: Boolean = true

        // 自动重连总开关
        @Volatile var allowAutoReconnect: Boolean = true

        // ==== 对外封装 ====

        /**
         * 重连闸门回调
         */
        var reconnectGuard: ((addr: String) -> Boolean)? = null

        /**
         * 对外开放 connect 入口
         */
        fun connect(address: String) {
            // Like every wrapper here, this does nothing when init has not run yet, so a caller
            // gets no error and no callback.
            instance?.connect(address)
        }

        /**
         * 主动断开（用户操作）
         */
        fun disconnect() {
            // Marks the close as user-driven, so userClosed stays true and a later GATT loss or
            // handshake failure reports allowClassicAlign=false to BleMonitor.
            instance?.disconnect(userInitiated = true)
        }
        /**
         * 内部 reconverge 专用：只做 GATT close / UI 清空，不触发"用户断开"语义。
         */
        fun disconnectForResync() {
            // Closes the GATT without the user semantics: userClosed becomes false and BleMonitor
            // is not told of the drop by disconnect itself.
            instance?.disconnect(userInitiated = false)
        }

        /**
         * 清除卡死的 isConnecting 状态。
         */
        fun clearConnectingFlag() { instance?.isConnecting = false }

        /**
         * 对外统一命令发送入口：内部会发送 Command
         */
        fun sendCommand(cmd: Byte, data: ByteArray = ByteArray(0)) {
            // The frame is written only if writeChar is set, which happens after service
            // discovery; before that the call only logs an error.
            instance?.sendCommand(cmd, data)
        }

        /**
         * 实例是否已初始化：init() 成功调用后为 true，用于就绪检查与 UI 绑定
         */
        fun isInitialized(): Boolean = instance != null

        /**
         * 是否已建立 GATT 连接
         */
        fun isConnected(): Boolean = (instance?.gatt != null)

        /**
         * 判断 BLE 当前是否处于连接或重连中：
         *  - isConnecting == true：正在执行 connect
         *  - reconnectTask != null：已有重连计划在等待执行
         */
        fun isConnectingOrReconnectPending(): Boolean {
            // Reads the two fields of the instance without a lock; isConnecting stays true until
            // the link goes up or down, so clearConnectingFlag exists to reset a hung attempt.
            val ins = instance
            return ins != null && (ins.isConnecting || ins.reconnectTask != null)
        }

        /**
         * 异步读取 RSSI（带快速返回 + 复位）
         */
        fun readRemoteRssi(callback: (Int) -> Unit) {
            // The callback runs only when a read succeeds; a missing link, a busy reader, a
            // refused request or a timeout all end without calling it.
            instance?.readRssiInternal(callback)
        }

        /**
         * 取消重连
         */
        fun cancelReconnect() {
            instance?.cancelReconnectInternal()
        }

        /**
         * 获取当前已连接的 GATT 设备地址（未连接返回 null）
         */
        fun getConnectedDeviceAddress(): String? = instance?.connectedDeviceAddress()

        /**
         * Reads bridge_record directly, so it reflects the last persisted state even when no
         * broadcast was received.
         */
        fun getSnapshot(): RecordingSnapshot? = instance?.getRecordingSnapshot()

        fun startByUser() {
            // Sends 0x08 with no payload, giving the frame 55 AA 02 08 F5, unlike sendStartWithAck
            // which appends one 0x00 byte.
            instance?.requestStartRecording()
        }

        fun stopByUser() {
            instance?.requestStopRecording()
        }

        fun sendStartWithAck() {
            // Gives 55 AA 03 08 00 F4: the length byte is 3 (cmd, the 0x00 byte, checksum) and the
            // XOR of the first five bytes is F4.
            sendCommand(8, byteArrayOf(0x00))
        }

        fun sendStopWithAck() {
            sendCommand(9, byteArrayOf(0x00))
        }

        /**
         * 更新自动重连开关，避免直接访问内部字段
         */
        fun updateAllowAutoReconnect(allow: Boolean) {
            // Read by connect(); while false every connect request is dropped before touching the
            // adapter.
            allowAutoReconnect = allow
        }

        /**
         * 调试入口：一键打印当前进程与 Manager 归属
         */
        fun dumpOwnerFromUi(prefix: String = "ui-dump") {
            // Logs pid, process name and identity hash of the instance, which shows whether UI and
            // GATT work run against the same object.
            instance?.logOwner(prefix) ?: Timber.tag(TAG).d("[$prefix] instance=null (UI 看不到正在持有的实例)")
        }

        // Properties 回调
        var onDeviceStatusSnapshot: ((DeviceStatusSnapshot) -> Unit)? = null

        // Properties 回调
        var onMac: ((String) -> Unit)? = null
        /**
         * Each of these callbacks is called from handleNotification right after the matching value
         * has been broadcast and written to ble_state.
         */
        var onDeviceType: ((String) -> Unit)? = null
        var onVersion: ((String) -> Unit)? = null
        var onBattery: ((left: Int, right: Int) -> Unit)? = null
        var onPrivacy: ((left: Boolean, right: Boolean) -> Unit)? = null

        // 通知状态回调（UI 展示/记录）
        var onStartRecordIndication: (() -> Unit)? = null
        /**
         * Called last in the start and stop sequences, after the service call, the preference
         * write and the broadcast.
         */
        var onStopRecordIndication: (() -> Unit)? = null

        // 轮询链路：GATT 建链成功回调（回传 address）
        var onPollingGattConnected: ((address: String) -> Unit)? = null

        /**
         * 有序广播 PREPARE_FOR_BLE_RECORD 完成后启动桥接录音（[BleStartRecordingReceiver]）
         */
        internal fun startBridgeRecording(started: AtomicBoolean, manager: BleConnectionManager) {
            // Shares the gattCallback's AtomicBoolean guard with the 1.5 s fallback, so whichever
            // path calls first starts the recording and the other returns.
            manager.gattCallback.startBridgeRecording(started)
        }

        /**
         * 初始化（仅首次调用时创建实例）
         */
        fun init(context: Context) {
            // Planting logging runs on each call, but only the first call builds the manager;
            // later contexts are ignored.
            BridgeTimberBootstrap.plant(context)
            if (instance == null) {
                instance = BleConnectionManager(context.applicationContext)
                Timber.tag(TAG).i("✅ BleConnectionManager 已初始化")
            }
        }
    }

    // Core状态
    private var gatt: BluetoothGatt? = null
    /**
     * Both characteristics are set only in onServicesDiscovered and reset to null on every
     * teardown path together with gatt.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    /**
     * Set by connect (false) and disconnect (the userInitiated flag); every
     * BleMonitor.onGattDisconnected call uses its inverse as allowClassicAlign.
     */
    private var userClosed: Boolean = false

    private var lastDeviceAddress: String? = null
    /**
     * Only cancelReconnectInternal and isConnectingOrReconnectPending touch this field; a non-null
     * value counts as a pending reconnect.
     */
    private var reconnectTask: Runnable? = null

    /**
     * Guards connectInternal against overlapping attempts; it goes true before connectGatt and
     * false on connected, disconnected, abandon or disconnect.
     */
    @Volatile private var isConnecting = false

    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onDataReceived: ((ByteArray) -> Unit)? = null

    /**
     * Guards deviceStatusCache and lastUploadedDeviceStatus, which are read and replaced together
     * in updateDeviceStatusAndMaybePublish.
     */
    private val deviceStatusLock = Any()
    private var deviceStatusCache: DeviceStatusCache = DeviceStatusCache()
    /**
     * The last state handed to onDeviceStatusSnapshot; a new complete state equal to it is not
     * sent again.
     */
    private var lastUploadedDeviceStatus: DeviceStatusCache? = null

    /**
     * Dedicated looper thread started at construction; only readRssiInternal posts to it.
     */
    private val bleIoThread: HandlerThread = HandlerThread("ble-io").apply { start() }
    private val bleIo: Handler = Handler(bleIoThread.looper)

    /**
     * Immutable value passed to onDeviceStatusSnapshot; eventTimeMs is the time passed to or
     * defaulted by the update call that produced it.
     */
    data class DeviceStatusSnapshot(
        val connectionStatus: String,
        val leftBattery: Int,
        val rightBattery: Int,
        val leftVolume: Int,
        val rightVolume: Int,
        val clientDeviceId: String,
        val eventTimeMs: Long,
    )

    /**
     * Defaults of -1 and an empty id mean "not reported yet", which isReadyToUpload treats as
     * incomplete.
     */
    private data class DeviceStatusCache(
        val connectionStatus: String = "disconnected",
        val leftBattery: Int = -1,
        val rightBattery: Int = -1,
        val leftVolume: Int = -1,
        val rightVolume: Int = -1,
        val clientDeviceId: String = "",
    ) {
        // A status becomes uploadable only once battery (0x02), volume (0x04) and MAC (0x01)
        // replies have all filled their fields; a fresh cache always fails this.
        fun isReadyToUpload(): Boolean {
            return connectionStatus.isNotBlank() &&
                leftBattery >= 0 &&
                rightBattery >= 0 &&
                leftVolume >= 0 &&
                rightVolume >= 0 &&
                clientDeviceId.isNotBlank()
        }
    }

    /**
     * startedAt is null when no start time is stored.
     */
    data class RecordingSnapshot(
        val isRecording: Boolean,
        val startedAt: Long?
    )

    // BLE 读取快照（不依赖 Manager 广播，直接看共享 SP）
    fun getRecordingSnapshot(): RecordingSnapshot = readRecordingSnapshot()

    /**
     * A stored start time of 0 or below is mapped to null, so a stop (which removes the key)
     * yields RecordingSnapshot(false, null).
     */
    private fun readRecordingSnapshot(): RecordingSnapshot {
        val prefs = context.getSharedPreferences(SP_BRIDGE_RECORD, Context.MODE_PRIVATE)
        val isRec = prefs.getBoolean(SP_KEY_IS_RECORDING, false)
        val ts = prefs.getLong(SP_KEY_STARTED_AT, 0L).takeIf { it > 0L }
        return RecordingSnapshot(isRec, ts)
    }

    /**
     * Same frame as the companion's startByUser; no payload byte follows the command.
     */
    fun requestStartRecording() {
        sendCommand(0x08)
    }

    fun requestStopRecording() {
        sendCommand(0x09)
    }

    /**
     * 诊断：打印当前 BleConnectionManager 实例在哪个进程里，以及是否持有 gatt / writeChar。
     * 方便确认 connect 与 write 是否发生在同一 Manager 实例 / 同一进程上。
     */
    fun logOwner(prefix: String) {
        // runningAppProcesses can be null, in which case the process name logs as null.
        val pid = android.os.Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val proc = am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        Timber.tag(TAG).d("[$prefix] owner pid=$pid, process=$proc, this@BleConnectionManager=${System.identityHashCode(this)}, gatt=${gatt != null}, writeChar=${writeChar != null}")
    }

    /**
     * A start time is kept only when recording and a ts is given; otherwise the key is removed, so
     * a stop never leaves a stale start time behind.
     */
    private fun persistRecordingState(isRecording: Boolean, ts: Long? = null) {
        context.getSharedPreferences(SP_BRIDGE_RECORD, Context.MODE_PRIVATE)
            .edit().apply {
                putBoolean(SP_KEY_IS_RECORDING, isRecording)
                if (isRecording && ts != null) putLong(SP_KEY_STARTED_AT, ts) else remove(SP_KEY_STARTED_AT)
                putLong(SP_KEY_UPDATED_AT, System.currentTimeMillis())
            }.apply()
        Timber.tag(TAG).i("💾 persistRecordingState(isRecording=$isRecording, ts=$ts)")
    }

    /**
     * Posts a high-importance heads-up notification on a fixed channel for recording start and
     * stop.
     */
    object NotificationHelper {
        fun showAutoDismissNotification(
            context: Context,
            title: String,
            text: String,
            durationMs: Long = 3000L
        ) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channelId = "ble_record_channel"
            val channelName = "BLE 通知"

            // Created on every call; creating a channel with an existing id keeps its importance,
            // so repeat calls do not reset user changes.
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH // ✅ 提高优先级（支持弹出）
            ).apply {
                enableVibration(true)
                enableLights(true)
            }
            notificationManager.createNotificationChannel(channel)

            val notification = NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 旧系统兼容
                .setDefaults(NotificationCompat.DEFAULT_ALL)   // 声音 + 震动 + 灯光
                .setAutoCancel(true)
                .setGroup("rennorio_ble_record_standalone")
                .setGroupSummary(false)
                .build()

            // The id comes from the title's hash, so start and stop notices sharing one title
            // replace each other instead of stacking.
            notificationManager.notify(title.hashCode(), notification)
        }
    }

    /**
     * 广播设备信息更新
     */
    private fun broadcastUpdate(vararg pairs: Pair<String, Any>) {
        // Limited to this app's package; only String, Int and Boolean values become extras, and
        // any other type is dropped.
        val intent = android.content.Intent(ACTION_DEVICE_INFO_UPDATED).apply {
            `package` = context.packageName
            for ((k, v) in pairs) {
                when (v) {
                    is String -> putExtra(k, v)
                    is Int -> putExtra(k, v)
                    is Boolean -> putExtra(k, v)
                }
            }
        }
        context.sendBroadcast(intent)
    }

    /**
     * Clearing userClosed here makes a later unexpected drop report allowClassicAlign=true to
     * BleMonitor.
     */
    private fun connect(address: String) {
        if (!allowAutoReconnect) {
            Timber.tag(TAG).w("🛑 当前禁用连接/重连，忽略 connect($address)")
            return
        }
        userClosed = false
        lastDeviceAddress = address
        connectInternal(address)
    }

    /**
     * True from the moment a read is requested until its result, a refusal or the 3 s timeout; it
     * keeps a single RSSI read in flight.
     */
    @Volatile private var rssiBusy = false
    @Volatile private var rssiLastSkipLogTime: Long? = null

    /**
     * Held only for the read in flight and cleared on every exit path, so a late result never
     * reaches an earlier caller.
     */
    private var rssiCallback: ((Int) -> Unit)? = null
    /**
     * The 3 s watchdog posted on mainHandler; replaced before each read and removed when the
     * result arrives.
     */
    private var rssiTimeoutTask: Runnable? = null
    private val RSSI_TIMEOUT_MS = 3000L

    // 主线程调度
    private val mainHandler = Handler(Looper.getMainLooper())

    // —— 连接建立 —— //
    private fun connectInternal(address: String) {
        // A second call while an attempt is running is dropped, which also keeps two connectGatt
        // calls from racing on the gatt field.
        if (isConnecting) {
            Timber.tag(TAG).w("⏳ 已在连接流程中，忽略重复 connectInternal()")
            return
        }

        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = btManager.adapter
        // With Bluetooth off the attempt ends here and any pending reconnect is dropped instead of
        // retrying into a dead adapter.
        if (adapter == null || !adapter.isEnabled) {
            Timber.tag(TAG).w("🛑 蓝牙适配器未开启，跳过 connectInternal($address)")
            flapDiag("CONNECT_SKIP why=adapter_off addr=$address")
            isConnecting = false
            cancelReconnectInternal()
            return
        }

        // getRemoteDevice throws on a malformed address; that is turned into null and the method
        // returns with isConnecting still false.
        val device: BluetoothDevice? = try {
            adapter.getRemoteDevice(address)
        } catch (_: Throwable) { null }
        if (device == null) {
            Timber.tag(TAG).e("❌ 无法获取设备: $address")
            return
        }

        Timber.tag(TAG).i("🚀 正在连接 $address ...")
        // Set before the status update and cleanup so overlapping calls see the attempt as
        // started.
        isConnecting = true
        updateDeviceStatusAndMaybePublish {
            it.copy(connectionStatus = "connecting")
        }

        // Any earlier GATT is disconnected and closed first so that an old client does not linger
        // beside the new one.
        try {
            safeGattDisconnect("connectInternal:pre-connect-cleanup")
            safeGattClose("connectInternal:pre-connect-cleanup")
        } catch (_: Throwable) {
        }
        gatt = null
        writeChar = null
        notifyChar = null

        // gatt holds the connectGatt result at once, so isConnected() and connectedDeviceAddress()
        // count a link as present while it is still being set up.
        BleDebugLogger.logConnectGatt(address, "connectInternal")
        // autoConnect=false 直连，LE 传输
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * These wrappers share one pattern: log the start, submit to the stack, log whether it was
     * accepted, and return false when gatt is null.
     */
    private fun gattDiscoverServices(source: String): Boolean {
        val op = BleDebugLogger.logOpStart("discoverServices", null, null, source)
        val ok = gatt?.discoverServices() ?: false
        BleDebugLogger.logOpSubmitted(op, ok)
        return ok
    }

    private fun gattReadCharacteristic(characteristic: BluetoothGattCharacteristic, source: String): Boolean {
        val op = BleDebugLogger.logOpStart("readCharacteristic", characteristic.uuid, null, source)
        val ok = gatt?.readCharacteristic(characteristic) ?: false
        BleDebugLogger.logOpSubmitted(op, ok)
        return ok
    }

    /**
     * Uses the older API that stores the value on the characteristic before writing it; the return
     * value only says the request was queued.
     */
    private fun gattWriteCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray, source: String): Boolean {
        characteristic.value = data
        val op = BleDebugLogger.logOpStart("writeCharacteristic", characteristic.uuid, data.size, source)
        val ok = gatt?.writeCharacteristic(characteristic) ?: false
        BleDebugLogger.logOpSubmitted(op, ok)
        return ok
    }

    private fun gattSetCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean, source: String): Boolean {
        val op = BleDebugLogger.logOpStart("setCharacteristicNotification", characteristic.uuid, null, source)
        val ok = gatt?.setCharacteristicNotification(characteristic, enable) ?: false
        BleDebugLogger.logOpSubmitted(op, ok)
        return ok
    }

    private fun gattWriteDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray, source: String): Boolean {
        descriptor.value = value
        val op = BleDebugLogger.logOpStart("writeDescriptor", descriptor.uuid, value.size, source)
        val ok = gatt?.writeDescriptor(descriptor) ?: false
        BleDebugLogger.logOpSubmitted(op, ok)
        return ok
    }

    private fun gattRequestMtu(mtu: Int, source: String): Boolean {
        val op = BleDebugLogger.logOpStart("requestMtu", null, null, source)
        val ok = gatt?.requestMtu(mtu) ?: false
        BleDebugLogger.logOpSubmitted(op, ok)
        return ok
    }

    // —— 断开（主动/被动）—— //
    fun disconnect(userInitiated: Boolean = true) {
        // Order matters: the reconnect plan and pending main-thread work are dropped first, then
        // the RSSI state, and only then is the GATT closed.
        userClosed = userInitiated
        cancelReconnectInternal()
        // 清理所有主线程任务，避免卡死
        mainHandler.removeCallbacksAndMessages(null)

        // removeCallbacksAndMessages above only sweeps work posted through mainHandler, including
        // the RSSI timeout and the 1.5 s recording fallback; the delayed reads and commands from
        // onDescriptorWrite run on separate Handler instances.
        isConnecting = false
        rssiTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        rssiTimeoutTask = null
        rssiBusy = false
        rssiCallback = null

        // Both the user and resync paths disconnect and close; the source string only tags the
        // debug log.
        val src = if (userInitiated) "disconnect:user-request" else "disconnect:resync"
        try {
            safeGattDisconnect(src)
            safeGattClose(src)
        } catch (_: Throwable) {}
        // close() 后不再有断开回调；gatt 仍在即断开尚未上报
        val downUnreported = gatt != null
        // downUnreported was read before this reset: after close() the stack sends no disconnect
        // callback, so this method publishes the down state itself.
        gatt = null
        writeChar = null
        notifyChar = null

        BleDebugLogger.setBusy(false)
        updateDeviceStatusAndMaybePublish {
            it.copy(connectionStatus = "disconnected")
        }
        // With gatt already null the callback path has already published the cleared state, so
        // nothing is broadcast twice.
        if (downUnreported) {
            publishGattDownState()
            // Here userClosed equals userInitiated, so a user disconnect always reports
            // allowClassicAlign=false; a resync reports nothing to BleMonitor.
            if (userInitiated) BleMonitor.onGattDisconnected(allowClassicAlign = !userClosed, reason = src)
        }
        Timber.tag(TAG).i("🔻 主动断开并清理资源 (userInitiated=$userInitiated)")
    }

    // ==== GATT 断开/关闭封装（附带调试日志） ====
    private fun safeGattDisconnect(source: String) {
        // Both helpers log first and then act only when gatt is set, so they can run safely after
        // a teardown.
        BleDebugLogger.logDisconnect(source)
        gatt?.disconnect()
    }

    private fun safeGattClose(source: String) {
        BleDebugLogger.logClose(source)
        gatt?.close()
    }

    /**
     * 判断断连是否发生在最近一次 SCO 停止之后
     */
    private fun isAfterScoStop(): Boolean = probeScoStop().afterScoStop

    /**
     * ageMs is -1 when no stop time is known; reflectOk says whether the static getter could be
     * called.
     */
    private data class ScoStopProbe(
        val afterScoStop: Boolean,
        val reflectOk: Boolean,
        val lastScoStop: Long,
        val ageMs: Long
    )

    /**
     * Reads getLastScoStopTime() from a class in another package by reflection, so any lookup or
     * call failure yields a "not after" result.
     */
    private fun probeScoStop(): ScoStopProbe {
        return try {
            // 通过反射读取 BluetoothScoController.getLastScoStopTime()
            val cls = Class.forName("com.example.dymestyandroid.audio.BluetoothScoController")
            val method = cls.getMethod("getLastScoStopTime")
            val lastScoStop = (method.invoke(null) as? Long) ?: 0L

            // The stored time is compared with elapsedRealtime, so it must come from the same
            // clock; 0 means no stop was recorded.
            if (lastScoStop > 0L) {
                val now = SystemClock.elapsedRealtime()
                val timeSinceStop = now - lastScoStop
                // Example: stop at 10000 ms, now 12000 ms gives ageMs=2000, which is under 3000,
                // so the drop is counted as after the SCO stop.
                val isAfter = timeSinceStop < 3000L
                Timber.tag(TAG).d("🔍 SCO 停止检测: lastScoStop=$lastScoStop, now=$now, timeSince=${timeSinceStop} ms, isAfter=$isAfter")
                ScoStopProbe(isAfter, true, lastScoStop, timeSinceStop)
            } else {
                ScoStopProbe(false, true, 0L, -1L)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w("⚠️ 无法检测 SCO 停止时间: ${e.message}")
            ScoStopProbe(false, false, 0L, -1L)
        }
    }

    /**
     * Example: " STATE_CONNECTED " and "1" both become "connected"; a blank value becomes
     * "unknown"; any other text is lowercased and cut to 64 chars.
     */
    private fun normalizeConnectionStatus(raw: String): String {
        val normalized = raw.trim().lowercase(Locale.US)
        return when (normalized) {
            "connected", "state_connected", "1", "true" -> "connected"
            "connecting", "state_connecting" -> "connecting"
            "disconnected", "state_disconnected", "0", "false" -> "disconnected"
            else -> raw.trim().lowercase(Locale.US).ifBlank { "unknown" }.take(64)
        }
    }

    /**
     * Applies the updater under the lock, normalizes status and id, and returns a snapshot to
     * publish only when the state changed, is complete and differs from the last upload.
     */
    private fun updateDeviceStatusAndMaybePublish(
        eventTimeMs: Long = System.currentTimeMillis(),
        updater: (DeviceStatusCache) -> DeviceStatusCache,
    ) {
        // The lock covers only the comparison and replacement; the callback runs after the lock is
        // released so a slow callback cannot block other updates.
        val snapshotToPublish = synchronized(deviceStatusLock) {
            val oldCache = deviceStatusCache
            val updated = updater(oldCache)
            val newCache = updated.copy(
                connectionStatus = normalizeConnectionStatus(updated.connectionStatus),
                clientDeviceId = updated.clientDeviceId.trim(),
            )

            // A no-op update, such as a repeated "connected", ends here without touching the cache
            // or logging.
            if (newCache == oldCache) {
                null
            } else {
                deviceStatusCache = newCache
                // An incomplete state is still stored, so the fields gathered so far build up
                // until all are filled.
                if (!newCache.isReadyToUpload()) {
                    Timber.tag(TAG).d("⏭️ 设备状态未齐全，跳过上传: $newCache")
                    null
                } else if (newCache == lastUploadedDeviceStatus) {
                    Timber.tag(TAG).d("⏭️ 设备状态未变化，跳过上传: $newCache")
                    null
                } else {
                    lastUploadedDeviceStatus = newCache
                    DeviceStatusSnapshot(
                        connectionStatus = newCache.connectionStatus,
                        leftBattery = newCache.leftBattery,
                        rightBattery = newCache.rightBattery,
                        leftVolume = newCache.leftVolume,
                        rightVolume = newCache.rightVolume,
                        clientDeviceId = newCache.clientDeviceId,
                        eventTimeMs = eventTimeMs,
                    )
                }
            }
        }

        // Callback failures are caught and logged so a faulty consumer cannot break the GATT
        // callback that triggered the update.
        snapshotToPublish?.let { snapshot ->
            runCatching { onDeviceStatusSnapshot?.invoke(snapshot) }
                .onFailure { Timber.tag(TAG).w("device status upload callback failed: ${it.message}") }
        }
    }

    // —— 取消重连计划 —— //
    private fun cancelReconnectInternal() {
        // Does nothing when no plan is pending; it is called on every teardown path and when the
        // adapter is off.
        reconnectTask?.let {
            mainHandler.removeCallbacks(it)
            reconnectTask = null
            Timber.tag(TAG).i("🛑 已取消重连计划（由 BleMonitor 轮询接管）")
        }
    }

    /** 当前已连接的 GATT 地址，未连接返回 null */
    fun connectedDeviceAddress(): String? =
        if (gatt != null) lastDeviceAddress else null

    /**
     * Each flap diagnostic goes to logcat and to the daily log file, so it survives after logcat
     * rolls over.
     */
    private fun flapDiag(msg: String) {
        Timber.tag(FLAP_DIAG_TAG).i(msg)
        BridgeDailyLog.append(context, "I", FLAP_DIAG_TAG, msg)
    }

    /** 握手失败时放弃 GATT，并上报断连，由 BleMonitor 决定 classic 重对齐。 */
    private fun abandonGattAndRequestClassicAlign(reason: String) {
        // Same teardown as disconnect, but it always publishes the down state and reports to
        // BleMonitor, since the handshake failed with the link still open.
        cancelReconnectInternal()
        isConnecting = false
        try {
            safeGattDisconnect("abandon:$reason")
            safeGattClose("abandon:$reason")
        } catch (_: Throwable) {}
        gatt = null
        writeChar = null
        notifyChar = null
        updateDeviceStatusAndMaybePublish {
            it.copy(connectionStatus = "disconnected")
        }
        publishGattDownState()
        flapDiag("HANDSHAKE_FAIL reason=$reason defer_classic_align userClosed=$userClosed")
        BleMonitor.onGattDisconnected(allowClassicAlign = !userClosed, reason = reason)
    }

    /** 断开后立即广播并清空设备信息（SP 与 BleMonitor 缓存） */
    private fun publishGattDownState() {
        // Broadcasts and persists cleared version, battery and privacy, while MAC and device type
        // are left as they were; only the connected MAC key is removed.
        broadcastUpdate(
            "isConnected" to false,
            K_VERSION to "",
            K_BATT_LEFT to -1,
            K_BATT_RIGHT to -1,
            K_PRIV_LEFT to false,
            K_PRIV_RIGHT to false
        )
        persistDeviceInfo(
            mapOf(
                "isConnected" to false,
                K_VERSION to "",
                K_BATT_LEFT to -1,
                K_BATT_RIGHT to -1,
                K_PRIV_LEFT to false,
                K_PRIV_RIGHT to false,
                "ble_state_updated_at" to System.currentTimeMillis()
            )
        )
        // Removed so other modules that read ble_connected_mac do not treat the dropped device as
        // connected.
        clearBleConnectedMacInSp()
        BleMonitor.updateCacheAndBroadcastIfChanged(
            context = context,
            isConnected = false
        )
    }

    // —— GATT 回调 —— //
    private val gattCallback = object : BluetoothGattCallback() {

        // Only STATE_CONNECTED and STATE_DISCONNECTED are handled; other new states pass through
        // with only logging.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            BleDebugLogger.setAuxiliaryBusy(rssiBusy || isConnecting)

            // Read before gatt is changed below, so the disconnect log shows whether a link was
            // held when the callback arrived.
            val prev = if (gatt != null) "CONNECTED" else "DISCONNECTED"  // 记录回调前状态
            BleDebugLogger.logConnectionStateChange(status, newState, g.device?.address)
            // Falls back to the remembered address when the callback's device has none, for the
            // daily log line only.
            val gAddr = g.device?.address ?: lastDeviceAddress.orEmpty()
            Timber.tag(TAG).i("onConnectionStateChange (status=$status, newState=$newState)")
            BridgeDailyLog.append(context, "I", TAG, "onConnectionStateChange (status=$status, newState=$newState) address=$gAddr")

            when (newState) {
                // The status code is only logged here; the connected branch runs whatever the
                // status.
                BluetoothProfile.STATE_CONNECTED -> {
                    Timber.tag(TAG).i("✅ 已连接 GATT，开始发现服务 (status=$status)")
                    gatt = g
                    isConnecting = false

                    // 通知轮询链路
                    g.device?.address?.let { addr -> onPollingGattConnected?.invoke(addr) }

                    // Discovery is queued before the state is broadcast; its result comes back in
                    // onServicesDiscovered.
                    gattDiscoverServices("onConnectionStateChange:CONNECTED")

                    updateDeviceStatusAndMaybePublish {
                        it.copy(connectionStatus = "connected")
                    }

                    // 广播连接
                    val addr = g.device?.address ?: lastDeviceAddress ?: ""
                    broadcastUpdate("isConnected" to true)
                    persistDeviceInfo(
                        mapOf(
                            "isConnected" to true,
                            K_BLE_CONNECTED_MAC to addr,
                            "ble_state_updated_at" to System.currentTimeMillis()
                        )
                    )
                    BleMonitor.updateCacheAndBroadcastIfChanged(
                        context = context,
                        isConnected = true
                    )
                    onConnected?.invoke()
                }

                // Closes this client, clears every link field, publishes the down state, tells
                // listeners and RecordingService, then picks a reason for BleMonitor.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Timber.tag(TAG).w("🔌 GATT 已断开 (status=$status, prevState=$prev)")

                    // 明确断开并关闭 GATT
                    try {
                        BleDebugLogger.logDisconnect("onConnectionStateChange:DISCONNECTED")
                        g.disconnect()
                        BleDebugLogger.logClose("onConnectionStateChange:DISCONNECTED")
                        g.close()
                    } catch (_: Throwable) {}

                    // rssiBusy is reset here, but the RSSI timeout task is left to fire on its
                    // own.
                    gatt = null
                    writeChar = null
                    notifyChar = null
                    isConnecting = false
                    rssiBusy = false
                    BleDebugLogger.setBusy(false)
                    updateDeviceStatusAndMaybePublish {
                        it.copy(connectionStatus = "disconnected")
                    }

                    publishGattDownState()
                    onDisconnected?.invoke()

                    // 通知 RecordingService 录音中眼镜已断开
                    RecordingService.onGlassesDisconnectedDuringRecording(context)

                    // The probe decides whether the drop is tagged as following a SCO stop within
                    // 3 s.
                    val scoProbe = probeScoStop()
                    val afterScoStop = scoProbe.afterScoStop
                    // Example: status 0 (GATT_SUCCESS) 2 s after a SCO stop gives
                    // "sco-stop-induced-disconnect:remote-closed"; status 8 with no recent stop
                    // gives "status=8".
                    val alignReason = when {
                        afterScoStop && status == BluetoothGatt.GATT_SUCCESS -> "sco-stop-induced-disconnect:remote-closed"
                        afterScoStop -> "sco-stop-induced-disconnect:status=$status"
                        status == BluetoothGatt.GATT_SUCCESS -> "remote-closed"
                        else -> "status=$status"
                    }
                    val snap = "GATT_DOWN status=$status prevState=$prev userClosed=$userClosed " +
                            "afterScoStop=$afterScoStop reflectOk=${scoProbe.reflectOk} " +
                            "lastScoStop=${scoProbe.lastScoStop} ageMs=${scoProbe.ageMs} " +
                            "allowAutoReconnect=$allowAutoReconnect lastAddr=$lastDeviceAddress " +
                            "classicBtUp=${BleMonitor.isClassicBtUp} alignReason=$alignReason"
                    Timber.tag("BleFlapDiag").i(snap)
                    BridgeDailyLog.append(context, "I", "BleFlapDiag", snap)
                    // allowClassicAlign is false only if the last disconnect() was user-initiated
                    // and no connect() ran since.
                    BleMonitor.onGattDisconnected(allowClassicAlign = !userClosed, reason = alignReason)
                }
            }
        }

        // Any discovery failure is treated as a failed handshake, which closes the link and lets
        // BleMonitor decide the classic realignment.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            BleDebugLogger.logOpCallback("onServicesDiscovered", status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.tag(TAG).e("❌ 服务发现失败: $status")
                abandonGattAndRequestClassicAlign("discover-failed:$status")
                return
            }

            // A missing service leaves both characteristics null; only the notify one is checked
            // here, and a missing write characteristic shows up later as send's "not ready" log.
            val service = g.getService(SERVICE_UUID)
            writeChar = service?.getCharacteristic(CHAR_WRITE_UUID)
            notifyChar = service?.getCharacteristic(CHAR_NOTIFY_UUID)

            // Without the notify characteristic no reply can arrive, so the link is abandoned.
            if (notifyChar == null) {
                Timber.tag(TAG).e("❌ 未找到 F001")
                abandonGattAndRequestClassicAlign("no-F001")
                return
            }

            // ==== 打印特征支持能力 ====
            val props = notifyChar!!.properties
            val supNotify = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
            val supIndicate = (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            Timber.tag(TAG).i("F001 properties=$props (NOTIFY=$supNotify, INDICATE=$supIndicate)")

            // ==== 按优先级启用订阅：Notify 优先，若不支持再用 Indicate ===
            gattSetCharacteristicNotification(notifyChar!!, true, "onServicesDiscovered")
            // The client configuration descriptor on the notify characteristic; the remote side
            // only sends updates after it is written.
            val cccd = notifyChar!!.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
            )
            if (cccd == null) {
                Timber.tag(TAG).e("❌ 找不到 F001 的 CCCD 描述符")
                // 没有 CCCD 描述符就无法接收任何 Notify/Indicate，主动上报断连
                abandonGattAndRequestClassicAlign("no-cccd")
                return
            }
            // Notify wins when both are supported; the chosen value is what gets written to the
            // descriptor.
            val enable =
                when {
                    supNotify -> {
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }

                    supIndicate -> {
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    }

                    else -> {
                        // When neither property is present the method returns here without
                        // abandoning, so the link stays up with no subscription.
                        Timber.tag(TAG).e("❌ F001 既不支持 Notify 也不支持 Indicate")
                        return
                    }
                }

            val writeSubmitted = gattWriteDescriptor(cccd, enable, "onServicesDiscovered:CCCD")
            Timber.tag(TAG).i("📨 写入 CCCD(${enable.joinToString(" ") { "%02X".format(it) }}) → $writeSubmitted")
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // The older signature reads the value from the characteristic; both read overloads
            // only log.
            BleDebugLogger.logOpCallback("onCharacteristicRead", status, c.uuid, c.value)
            Timber.tag(TAG).i("onCharacteristicRead ${c.uuid} status=$status")
        }

        // 带 value 参数的新签名
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            BleDebugLogger.logOpCallback("onCharacteristicRead", status, c.uuid, value)
            Timber.tag(TAG).i("onCharacteristicRead ${c.uuid} status=$status len=${value.size}")
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            BleDebugLogger.logOpCallback("onCharacteristicWrite", status, c.uuid, c.value)
            Timber.tag(TAG).d("onCharacteristicWrite ${c.uuid} status=$status")
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            BleDebugLogger.logOpCallback("onMtuChanged", status)
            Timber.tag(TAG).i("onMtuChanged mtu=$mtu status=$status")
        }

        // Only the notify characteristic's descriptor write starts the setup sequence below.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            BleDebugLogger.logOpCallback("onDescriptorWrite", status, d.uuid)
            Timber.tag(TAG).i("onDescriptorWrite ${d.uuid} status=$status")

            // 仅在 F001 的 CCCD 配置成功后再进入业务请求
            val configured = (d.characteristic.uuid == CHAR_NOTIFY_UUID)
            // Writes to any other descriptor are ignored here.
            if (!configured) return

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.tag(TAG).i("✅ F001 通知/指示已启用")
                // Requests a high-priority connection and an MTU of 247; the MTU result only
                // reaches onMtuChanged for logging.
                g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                gattRequestMtu(247, "onDescriptorWrite:F001-enabled")

                // 延迟一拍再触发业务读，稳住时序
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs 120 ms after the subscription succeeds, as one read of the notify
                    // characteristic.
                    val readSubmitted = gattReadCharacteristic(d.characteristic, "onDescriptorWrite:init-read")
                    Timber.tag(TAG).i("📖 触发一次 read F001 → $readSubmitted")
                }, 120)

                // 这里保留命令发送/初始化链路（也错拍执行）
                Handler(Looper.getMainLooper()).postDelayed({
                    // From this 180 ms mark: 0x00 at once, then 0x02 at +350, 0x01 at +700, 0x02
                    // at +1000, 0x03 at +1050, 0x05 at +1400 and 0x02 again at +2000 ms;
                    // BleMonitor is told the services are ready right after scheduling.
                    sendCommand(0x00)
                    Handler(Looper.getMainLooper()).postDelayed({ sendCommand(0x02) }, 350) // 电量
                    Handler(Looper.getMainLooper()).postDelayed({ sendCommand(0x01) }, 700) // MAC（稳定身份）
                    Handler(Looper.getMainLooper()).postDelayed({ sendCommand(0x03) }, 1050) // 版本（软件兼容性）
                    Handler(Looper.getMainLooper()).postDelayed({ sendCommand(0x05) }, 1400) // 隐私
                    Handler(Looper.getMainLooper()).postDelayed({ sendCommand(0x02) }, 1000) // 电量
                    Handler(Looper.getMainLooper()).postDelayed({ sendCommand(0x02) }, 2000) // 上线后尽快触发一次电量读
                    BleMonitor.onGattServicesReady()
                }, 180)

                // 录制队列：GATT 已可发命令
                RecordingService.requestSwitchToGlassesMicIfNeeded(context)
            } else {
                Timber.tag(TAG).e("❌ 启用 F001 通知失败: $status")
                // CCCD 写失败 = 后续 Notify 永不到达，主动上报断连
                abandonGattAndRequestClassicAlign("cccd-write-failed:$status")
            }
        }

        // Only frames on the notify characteristic are handled; the older overload reads the value
        // from the characteristic and drops a null value.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (c.uuid == CHAR_NOTIFY_UUID) {
                val data = c.value ?: return
                Timber.tag(TAG).i("📬 onCharacteristicChanged uuid=${c.uuid} len=${data.size} data=${toHexString(data)}")

                // 额外确保连接状态正确
                if (gatt == null) {
                    Timber.tag(TAG).w("⚠️ 检测到 gatt 对象不一致，同步连接状态")
                    // Adopts the live client if gatt was cleared while notifications still arrive,
                    // so later writes and RSSI reads have a handle again.
                    gatt = g  // 同步 gatt 对象

                    // 如果 SP 状态没更新，也更新一下
                    val sp = context.getSharedPreferences("ble_state", Context.MODE_PRIVATE)
                    val currentConnected = sp.getBoolean("isConnected", false)
                    // The connected state is republished only when ble_state still says
                    // disconnected, which avoids a repeat broadcast on each frame.
                    if (!currentConnected) {
                        Timber.tag(TAG).i("🔄 收到数据但连接状态未更新，更新连接状态")
                        broadcastUpdate("isConnected" to true)
                        persistDeviceInfo(mapOf("isConnected" to true, "ble_state_updated_at" to System.currentTimeMillis()))
                        updateDeviceStatusAndMaybePublish {
                            it.copy(connectionStatus = "connected")
                        }
                        BleMonitor.updateCacheAndBroadcastIfChanged(
                            context = context,
                            isConnected = true
                        )
                    }
                }

                // 触发数据接收回调
                onDataReceived?.invoke(data)
                handleNotification(data)
            }
        }

        private fun readRecordingSnapshot(): RecordingSnapshot {
            val prefs = context.getSharedPreferences(SP_BRIDGE_RECORD, Context.MODE_PRIVATE)
            val isRec = prefs.getBoolean(SP_KEY_IS_RECORDING, false)
            val ts = prefs.getLong(SP_KEY_STARTED_AT, 0L).takeIf { it > 0L }
            return RecordingSnapshot(isRec, ts)
        }

        // The watchdog is cancelled first so it cannot reset state that this result is about to
        // clear.
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            rssiTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            rssiTimeoutTask = null

            // On failure the caller's callback is dropped without being called.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.tag(TAG).v("📡 RSSI=$rssi dBm")
                BleDebugLogger.setRssi(rssi)
                rssiCallback?.invoke(rssi)

                val now = System.currentTimeMillis()
                // Rebroadcasts at most once per 500 ms; example: reads at 0, 300 and 600 ms
                // broadcast at 0 and 600 ms only.
                if (gatt != null && now - lastRssiUpdateBroadcastTime >= RSSI_UPDATE_BROADCAST_INTERVAL_MS) {
                    lastRssiUpdateBroadcastTime = now
                    val sp = context.getSharedPreferences(SP_BLE_STATE, Context.MODE_PRIVATE)
                    val pairs = mutableListOf<Pair<String, Any>>()
                    pairs.add("isConnected" to true)
                    // The broadcast is rebuilt from ble_state, adding only values present there
                    // and batteries of 0 or above, so the UI receives the full current picture.
                    sp.getString(K_VERSION, null)?.let { pairs.add(K_VERSION to it) }
                    sp.getInt(K_BATT_LEFT, -1).takeIf { it >= 0 }?.let { pairs.add(K_BATT_LEFT to it) }
                    sp.getInt(K_BATT_RIGHT, -1).takeIf { it >= 0 }?.let { pairs.add(K_BATT_RIGHT to it) }
                    sp.getString(K_MAC, null)?.let { pairs.add(K_MAC to it) }
                    sp.getString(K_DEVICE_TYPE, null)?.let { pairs.add(K_DEVICE_TYPE to it) }
                    if (sp.contains(K_PRIV_LEFT)) pairs.add(K_PRIV_LEFT to sp.getBoolean(K_PRIV_LEFT, false))
                    if (sp.contains(K_PRIV_RIGHT)) pairs.add(K_PRIV_RIGHT to sp.getBoolean(K_PRIV_RIGHT, false))
                    broadcastUpdate(*pairs.toTypedArray())
                    BleMonitor.updateCacheAndBroadcastIfChanged(context, isConnected = true)
                    Timber.tag(TAG).d("🔄 RSSI 更新触发连接状态和设备信息刷新")
                }
            } else {
                Timber.tag(TAG).w("❌ 读取 RSSI 失败，status=$status")
            }

            // Cleared on both branches so the next read can start.
            rssiCallback = null
            rssiBusy = false
            BleDebugLogger.setBusy(false)
        }

        // Wall-clock time of the last RSSI-driven broadcast; 0 lets the first successful read
        // broadcast at once.
        private var lastRssiUpdateBroadcastTime: Long = 0L

        // —— 解包 —— //
        private fun handleNotification(data: ByteArray) {
            // A frame needs the 55 BB header, a length byte, a command byte and at least one more
            // byte to be processed.
            val header = HEADER_RX
            if (data.size < 5 || !startsWith(data, header)) {
                Timber.tag(TAG).w("⚠️ 非法通知: ${toHexString(data)}")
                return
            }
            // The length counts the command, the payload and one trailing byte; example: 55 BB 04
            // 02 50 4B XX has length 4, total 7, payload 50 4B.
            val length = data[2].toInt() and 0xFF
            val expectedTotal = 3 + length
            if (data.size < expectedTotal) {
                Timber.tag(TAG).w("⚠️ 通知帧长度不足：expect=$expectedTotal, got=${data.size}")
                return
            }
            // Masked with 0xFF so a command byte above 0x7F matches its positive hex value.
            val cmd = data[3].toInt() and 0xFF
            val payloadLen = length - 2
            val payload = data.sliceArray(4 until 4 + payloadLen)

            Timber.tag(TAG).i("🔍 Cmd: 0x${cmd.toString(16)}")

            // The branches match commands by value, not in numeric order, so a new command can go
            // anywhere in the list.
            when (cmd) {
                0x00 -> {
                    // ======== 路由到 onDeviceType：按 payload1(Byte) 判类型 ========
                    val raw = payload.getOrNull(0)?.toInt()
                    val type =
                        when (raw) {
                            // Only the first payload byte is used; any unlisted value maps to
                            // "Unknown".
                            0x00 -> "TWS"
                            0x01 -> "头戴"
                            0x02 -> "OWS"
                            else -> "Unknown"
                        }

                    Timber.tag(TAG).i("📟 设备类型: $type")
                    broadcastUpdate(K_DEVICE_TYPE to type)
                    persistDeviceInfo(
                        mapOf(K_DEVICE_TYPE to type)
                    )
                    onDeviceType?.invoke(type)
                    BleMonitor.updateCacheAndBroadcastIfChanged(context, deviceType = type)
                }

                0x03 -> {
                    // ======== 路由到 onVersion：由功能包版本字段拼装（例如 V3.1） ========
                    val major = payload.getOrNull(0)?.toInt() ?: 0 // payload1 = Major
                    val minor = payload.getOrNull(1)?.toInt() ?: 0 // payload2 = Minor
                    val version = "V$major.$minor"

                    Timber.tag(TAG).i("🛠️ 设备版本：$version")
                    broadcastUpdate(K_VERSION to version)
                    persistDeviceInfo(mapOf(K_VERSION to version, "ble_state_updated_at" to System.currentTimeMillis()))
                    onVersion?.invoke(version)
                    BleMonitor.updateCacheAndBroadcastIfChanged(context, version = version)
                }

                0x02 -> {
                    // ======== 路由到 onBattery：payload1/payload2 分别为左右电量 ========
                    val leftRaw = payload.getOrNull(0)
                    val rightRaw = payload.getOrNull(1)
                    // Masking turns signed bytes into 0..255, so 0x50 gives 80 and 0xC8 gives 200;
                    // a missing byte becomes -1.
                    val leftInt = leftRaw?.toInt()?.and(0xFF) ?: -1
                    val rightInt = rightRaw?.toInt()?.and(0xFF) ?: -1
                    val frameHex = toHexString(data)
                    val payloadHex = toHexString(payload)
                    // Adds "missing_L", "missing_R" or both, comma-separated, so a short frame can
                    // be told apart from a real reading in the logs.
                    val missing = buildString {
                        if (leftRaw == null) append("missing_L")
                        if (rightRaw == null) {
                            if (isNotEmpty()) append(',')
                            append("missing_R")
                        }
                    }.takeIf { it.isNotEmpty() }
                    val rawL = leftRaw?.let { "0x%02X".format(it.toInt() and 0xFF) } ?: "null"
                    val rawR = rightRaw?.let { "0x%02X".format(it.toInt() and 0xFF) } ?: "null"
                    Timber.tag(FLAP_DIAG_TAG).i(
                        "%s",
                        "DEV_RX_BATT rawL=$rawL rawR=$rawR parsedL=$leftInt parsedR=$rightInt " +
                            "payload=[$payloadHex] frame=[$frameHex]${missing?.let { " reason=$it" } ?: ""}"
                    )

                    // A -1 from a missing byte makes the cache incomplete, which suppresses status
                    // uploads until a full battery frame arrives.
                    updateDeviceStatusAndMaybePublish {
                        it.copy(
                            leftBattery = leftInt,
                            rightBattery = rightInt,
                        )
                    }
                    Timber.tag(TAG).i("🔋 电量 - 左：$leftInt%，右：$rightInt%")
                    BridgeDailyLog.append(
                        context,
                        "I",
                        TAG,
                        "RX 0x02 battery rawL=$leftInt rawR=$rightInt payload=[$payloadHex] frame=[$frameHex]"
                    )
                    broadcastUpdate(K_BATT_LEFT to leftInt, K_BATT_RIGHT to rightInt)
                    persistDeviceInfo(mapOf(K_BATT_LEFT to leftInt, K_BATT_RIGHT to rightInt))
                    onBattery?.invoke(leftInt, rightInt)
                    BleMonitor.updateCacheAndBroadcastIfChanged(
                        context,
                        batteryLeft = leftInt,
                        batteryRight = rightInt
                    )
                }

                0x04 -> {
                    // ======== 音量：payload1/payload2 分别为左右音量 ========
                    val leftVol = payload.getOrNull(0)?.toInt()?.and(0xFF) ?: -1
                    val rightVol = payload.getOrNull(1)?.toInt()?.and(0xFF) ?: -1

                    updateDeviceStatusAndMaybePublish {
                        it.copy(
                            leftVolume = leftVol,
                            rightVolume = rightVol,
                        )
                    }
                    Timber.tag(TAG).i("🔊 音量 - 左：$leftVol，右：$rightVol")
                }

                0x05 -> {
                    // ======== 路由到 onPrivacy：payload1/payload2 为左右隐私 ========
                    val leftPriv = payload.getOrNull(0)?.let { it.toInt() == 0x01 } ?: false
                    val rightPriv = payload.getOrNull(1)?.let { it.toInt() == 0x01 } ?: false

                    Timber.tag(TAG).i("🔒 隐私 - 左：$leftPriv  - 右边：$rightPriv")
                    broadcastUpdate(K_PRIV_LEFT to leftPriv, K_PRIV_RIGHT to rightPriv)
                    persistDeviceInfo(
                        mapOf(
                            K_PRIV_LEFT to leftPriv,
                            K_PRIV_RIGHT to rightPriv,
                            "ble_state_updated_at" to System.currentTimeMillis()
                        )
                    )
                    onPrivacy?.invoke(leftPriv, rightPriv)
                    BleMonitor.updateCacheAndBroadcastIfChanged(
                        context,
                        privacyLeft = leftPriv,
                        privacyRight = rightPriv
                    )

                }

                0x01 -> {
                    // ======== 路由到 onMac：payload 转成 XX:XX:... 形式 ===
                    val macRaw = toHexString(payload, ":") // 统一成冒号分隔
                    Timber.tag(TAG).i("🆔 设备 MAC: $macRaw")

                    // 校验 BLE 回传 MAC 的一致性
                    MacAddressUtils.verifyAndLogMacConsistency(
                        classicOrTargetMac = lastDeviceAddress,
                        bleGattMac = gatt?.device?.address,
                        firmwareReportedMac = macRaw
                    )

                    // The id is trimmed inside the update, and a non-empty MAC is the last field
                    // isReadyToUpload needs.
                    updateDeviceStatusAndMaybePublish {
                        it.copy(clientDeviceId = macRaw)
                    }
                    broadcastUpdate(K_MAC to macRaw)
                    persistDeviceInfo(mapOf(K_MAC to macRaw, "ble_state_updated_at" to System.currentTimeMillis()))
                    onMac?.invoke(macRaw)
                    BleMonitor.updateCacheAndBroadcastIfChanged(context, mac = macRaw)
                }

                // 0x08 toggles: while rec_state shows recording it stops, otherwise it starts.
                0x08 -> {
                    // 若已在录音，再来 0x08 视为“用户结束”
                    if (isBridgeRecordingActive()) {
                        Timber.tag(TAG).w("🎙️ 收到 0x08 但已在录音 → STOP_ROOT=ble_cmd_0x08_toggle_stop")
                        handleBleStopRecordingCommand(0x08)
                    } else {
                        handleBleStartRecordingCommand()
                    }
                }

                0x09 -> {
                    Timber.tag(TAG).w("🛑 收到 0x09 → STOP_ROOT=ble_cmd_0x09_stop")
                    handleBleStopRecordingCommand(0x09)
                }

                else -> {
                    Timber.tag(TAG).i("🎧 未知/透传 cmd=0x${cmd.toString(16)} payload=${payload.joinToString(" ") { "%02X".format(it) }}")
                }
            }
        }

        private fun Boolean.then(a: String, b: String): String = if (this) a else b

        // Asks the main process to give up the microphone by an ordered broadcast, then starts the
        // bridge recording once, on the final receiver or after 1.5 s.
        private fun handleBleStartRecordingCommand() {
            BridgeAudioRouteHold.mark(context, "ble_start_0x08")

            // One flag per request, shared by the final receiver and the timeout so only the first
            // of them proceeds.
            val flag = AtomicBoolean(false)
            val intent = android.content.Intent(ACTION_PREPARE_FOR_BLE_RECORD).apply {
                `package` = context.packageName
            }
            Timber.tag(TAG).i("🎙️ 收到开始录音 -> 请求主进程释放麦克风")

            // The receiver here runs after every other receiver of the ordered broadcast, so the
            // recording starts only once the others are done.
            context.sendOrderedBroadcast(
                intent,
                null,
                object : android.content.BroadcastReceiver() {
                    override fun onReceive(ctx: Context, data: android.content.Intent) {
                        startBridgeRecording(flag)
                    }
                },
                null,
                android.app.Activity.RESULT_OK,
                null,
                null
            )

            // The fallback is posted on mainHandler, so a disconnect() within the 1.5 s drops it.
            mainHandler.postDelayed({
                if (!flag.get()) {
                    Timber.tag(TAG).w("🎙️ PREPARE 超时(1.5s)，仍尝试启动 Bridge 录音")
                    startBridgeRecording(flag)
                }
            }, 1_500)
        }

        // compareAndSet makes this run once per flag; the order is ACK, notice, service start,
        // stored start time, broadcast, callback.
        fun startBridgeRecording(flag: AtomicBoolean) {
            if (!flag.compareAndSet(false, true)) return

            Timber.tag(TAG).i("🎙️ 主进程麦克风已释放，启动 Bridge 录音")

            // 回 ACK
            sendCommand(0x08, byteArrayOf(0x00))

            // The text depends on useServiceMode; the shared title makes this notice replace any
            // earlier stop notice.
            val title = "Lumio"
            val content = if (useServiceMode) "Lumio Start Recording" else "Lumio 已开启录音"
            NotificationHelper.showAutoDismissNotification(context, title, content)

            // The service is started before the start time is stored, so the stored time is taken
            // just after the service call.
            RecordingService.startRecording(context)

            // 记录录音开始时间（持久化）
            val startAt = System.currentTimeMillis()
            // The same startAt goes into bridge_record and the broadcast, so readers of either
            // agree on the start time.
            persistRecordingState(true, startAt)

            // 广播“录音开始”
            run {
                val intent = android.content.Intent("com.rennorio.blebridge.action.BLE_RECORD_STARTED").apply {
                    `package` = context.packageName
                    putExtra("is_recording", true)
                    putExtra("started_at_ms", startAt)
                    putExtra("state_updated_at", System.currentTimeMillis())
                }
                context.sendBroadcast(intent)
            }

            onStartRecordIndication?.invoke()
        }

        // Maps the triggering command to a stop reason, e.g. 0x09 gives "ble_cmd_0x09_stop", and
        // any other code gives "ble_cmd_0x<hex>_stop".
        private fun handleBleStopRecordingCommand(fromCmd: Int) {
            val stopRoot = when (fromCmd) {
                0x08 -> "ble_cmd_0x08_toggle_stop"
                0x09 -> "ble_cmd_0x09_stop"
                else -> "ble_cmd_0x${fromCmd.toString(16)}_stop"
            }
            Timber.tag(TAG).w("🛑 STOP_ROOT=$stopRoot → ACK & stop RecordingService")

            // The ACK 55 AA 03 09 00 F5 goes out before the local stop, as with the start path.
            sendCommand(0x09, byteArrayOf(0x00))

            val stopTitle = "Lumio"
            val stopBody = if (useServiceMode) "Lumio Stop Recording" else "Lumio 已停止录音"
            NotificationHelper.showAutoDismissNotification(context, stopTitle, stopBody)

            // The service stop, the cleared stored state and the released route hold run in that
            // order before listeners are told.
            RecordingService.stopRecording(context, stopRoot)
            persistRecordingState(false, null)
            BridgeAudioRouteHold.clear(context, "ble_stop_0x09")

            val stopIntent = android.content.Intent("com.rennorio.blebridge.action.BLE_RECORD_STOPPED").apply {
                `package` = context.packageName
                putExtra("is_recording", false)
                putExtra("started_at_ms", 0L)
                putExtra("state_updated_at", System.currentTimeMillis())
                putExtra("stopReason", stopRoot)
            }
            context.sendBroadcast(stopIntent)

            onStopRecordIndication?.invoke()
        }

    }

    // —— 写出指令 —— //
    private fun send(data: ByteArray) {
        // The write is only queued; the result arrives in onCharacteristicWrite and is only
        // logged.
        if (writeChar != null) {
            val submitted = gattWriteCharacteristic(writeChar!!, data, "send")
            Timber.tag(TAG).i("📤 发送数据(${data.size}B): ${data.joinToString(" ") { "%02X".format(it) }}, 成功=$submitted")
        } else {
            Timber.tag(TAG).e("❌ 写特征未就绪")
        }
    }

    /**
     * Frame layout is 55 AA, length, command, payload, XOR; example: command 0x02 with no payload
     * gives 55 AA 02 02 FF.
     */
    private fun buildPacket(cmd: Byte, data: ByteArray = ByteArray(0)): ByteArray {
        val header = HEADER_TX
        // The length counts the payload plus two, the command byte and the checksum; the toByte
        // wraps for a payload over 253 bytes.
        val length = byteArrayOf((data.size + 2).toByte())
        val body = header + length + byteArrayOf(cmd) + data

        // XOR 校验计算
        var xor = 0
        // The XOR covers the header, length, command and payload: for 55 AA 02 02 the running
        // values are 55, FF, FD, FF.
        for (b in body) xor = xor xor (b.toInt() and 0xFF)

        return body + byteArrayOf((xor and 0xFF).toByte())
    }

    /**
     * The frame is built and passed to send first; logging follows whether or not the write was
     * queued.
     */
    fun sendCommand(cmd: Byte, data: ByteArray = ByteArray(0)) {
        val packet = buildPacket(cmd, data)
        send(packet)
        val hex = packet.joinToString(" ") { "%02X".format(it) }
        Timber.tag(TAG).d("🕒 执行命令: cmd=0x${cmd.toString(16)}, 包=$hex")
        // Battery queries are also written to the daily log so they can be matched with the RX
        // 0x02 lines.
        if (cmd.toInt() == 0x02) {
            BridgeDailyLog.append(context, "I", TAG, "TX 0x02 battery query packet=$hex")
        }
    }

    /**
     * Posts 0x00, 0x01, 0x02, 0x03 and 0x05 at 0, 400, 800, 1200 and 1600 ms on a new main-thread
     * Handler.
     */
    private fun sendInitCommands() {
        val init = listOf(0x00, 0x01, 0x02, 0x03, 0x05) // 初始化：0(设备类型)→1(MAC)→2(电量)→3(版本)→5(隐私)
        val h = Handler(Looper.getMainLooper())
        init.forEachIndexed { idx, cmd ->
            h.postDelayed({ sendCommand(cmd.toByte()) }, (idx * 400).toLong())
        }
    }

    // —— RSSI —— //
    private fun readRssiInternal(callback: (Int) -> Unit) {
        // Without a link the callback is never called and no busy state is set.
        val g = gatt
        if (g == null) {
            Timber.tag(TAG).w("❌ readRemoteRssi 失败：Gatt 未连接")
            return
        }
        // A busy reader drops the request and logs the skip at most once every 5 s.
        if (rssiBusy) {
            val now = System.currentTimeMillis()
            if (now - (rssiLastSkipLogTime ?: 0L) > 5000L) {
                Timber.tag(TAG).d("⏳ 忽略 RSSI 读取（上次尚未返回）")
                rssiLastSkipLogTime = now
            }
            return
        }
        // Busy state, callback and watchdog are all set before the request is posted, so a fast
        // result finds them in place.
        rssiBusy = true
        BleDebugLogger.setBusy(true)
        rssiCallback = callback

        rssiTimeoutTask?.let { mainHandler.removeCallbacks(it) } // 先清旧的
        // After 3 s with no result the busy state and callback are reset, so a lost result cannot
        // block later reads.
        rssiTimeoutTask = Runnable {
            if (rssiBusy) {
                Timber.tag(TAG).w("⏱️ RSSI 读取超时（${RSSI_TIMEOUT_MS}ms），强制重置状态")
                rssiBusy = false
                BleDebugLogger.setBusy(false)
                rssiCallback = null
            }
        }
        mainHandler.postDelayed(rssiTimeoutTask!!, RSSI_TIMEOUT_MS)

        // 在 ble-io 线程上发起 readRemoteRssi，不占用主线程
        bleIo.post {
            // Runs on ble-io; a refusal or an exception undoes the busy state at once rather than
            // waiting for the watchdog.
            try {
                val ok = g.readRemoteRssi()
                if (!ok) {
                    rssiTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                    rssiTimeoutTask = null
                    rssiBusy = false
                    BleDebugLogger.setBusy(false)
                    rssiCallback = null
                    Timber.tag(TAG).i("📡 readRemoteRssi() → false（系统拒绝或状态不对）")
                }
            } catch (t: Throwable) {
                rssiTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                rssiTimeoutTask = null
                rssiBusy = false
                BleDebugLogger.setBusy(false)
                rssiCallback = null
                Timber.tag(TAG).w("readRemoteRssi 抛异常: ${t.message}")
            }
        }
    }

    // —— 状态持久化/广播 —— //
    // 将字段写入 ble_state SP，供 UI/其它模块读取
    private fun persistDeviceInfo(pairs: Map<String, Any>) {
        // Only String, Int, Boolean and Long values are written; any other type is skipped, and a
        // failure is logged rather than thrown.
        try {
            val sp = context.getSharedPreferences("ble_state", Context.MODE_PRIVATE)
            val e = sp.edit()
            for ((k, v) in pairs) {
                when (v) {
                    is String -> e.putString(k, v)
                    is Int -> e.putInt(k, v)
                    is Boolean -> e.putBoolean(k, v)
                    is Long -> e.putLong(k, v)
                }
            }
            e.apply()
            Timber.tag(TAG).i("💾 persistDeviceInfo -> $pairs")
        } catch (t: Throwable) {
            Timber.tag(TAG).w("persistDeviceInfo failed: ${t.message}")
        }
    }

    /** 清除 SP 中当前正在连接的蓝牙 MAC（蓝牙连接断开时调用） */
    private fun clearBleConnectedMacInSp() {
        // Failures are logged only, so teardown continues even if the preferences cannot be
        // edited.
        try {
            context.getSharedPreferences(SP_BLE_STATE, Context.MODE_PRIVATE)
                .edit().remove(K_BLE_CONNECTED_MAC).apply()
        } catch (t: Throwable) {
            Timber.tag(TAG).w("clearBleConnectedMacInSp failed: ${t.message}")
        }
    }

    // === 工具 ===
    private fun startsWith(data: ByteArray, header: ByteArray): Boolean {
        // Returns false for data shorter than the header, then compares byte by byte.
        if (data.size < header.size) return false
        for (i in header.indices) if (data[i] != header[i]) return false
        return true
    }

    /**
     * rec_state decides the answer; when bridge_record still says recording but rec_state does
     * not, bridge_record is cleared to match.
     */
    private fun isBridgeRecordingActive(): Boolean {
        val recState = context.getSharedPreferences("rec_state", Context.MODE_PRIVATE)
            .getBoolean("isRecording", false)
        val snapState = getRecordingSnapshot().isRecording
        if (!recState && snapState) {
            Timber.tag(TAG).w("⚠️ bridge_record 滞后于 rec_state，同步清除 is_recording=true")
            persistRecordingState(false, null)
        }
        return recState
    }

    /**
     * Bytes are shown as two uppercase hex digits, e.g. 0x0A becomes "0A", joined by the
     * separator.
     */
    private fun toHexString(data: ByteArray, sep: String = " "): String =
        data.joinToString(sep) { "%02X".format(it) }
}
