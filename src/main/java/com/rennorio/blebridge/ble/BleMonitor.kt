package com.rennorio.blebridge.ble

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.rennorio.blebridge.R
import com.rennorio.blebridge.audio.BridgeScoHelper
import com.rennorio.blebridge.audio.BridgeStewardHelper
import com.rennorio.blebridge.device.PhoneFlatStillMonitor
import com.rennorio.blebridge.logging.AlignDiag
import com.rennorio.blebridge.logging.BridgeDailyLog
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * BLE 连接监视器
 * - 监听经典蓝牙连接/断开，广播同步连接状态
 * - 低 RSSI 提醒：阈值 + 最近 5 次窗口、提醒间隔节流
 * - 提醒音频与通知（允许蓝牙耳机播放）
 * - 对外提供：init/start/stop、attachActivity/detachActivity、requestBleSync、updateLossSettings、updateThresholdFromCurrentRssi、resetAlertThrottle
 */
object BleMonitor {

    private const val TAG = "BleMonitor"
    // ---------- 广播 ----------
    const val ACTION_CLASSIC_BT_STATE_CHANGED = "com.rennorio.blebridge.ACTION_CLASSIC_BT_STATE_CHANGED"
    /**
     * Sent once per successful polling connection, carrying the address in
     * EXTRA_BLE_DEVICE_ADDRESS; setPackage limits delivery to this app.
     */
    const val ACTION_BLE_DEVICE_CONNECTED     = "com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED"
    /**
     * Snapshot broadcasts use literal extra keys ("isConnected", "version", "batteryLeft", …)
     * rather than the EXTRA_ constants, so listeners must read those exact strings.
     */
    const val ACTION_DEVICE_STATE_SNAPSHOT    = "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT"
    /**
     * Incoming request answered by sendDeviceSnapshot, which always broadcasts, even when nothing
     * changed since the last snapshot.
     */
    const val ACTION_QUERY_DEVICE_STATE       = "com.rennorio.blebridge.ACTION_QUERY_DEVICE_STATE"
    /**
     * Incoming request handled by queryReceiver; an optional "reason" string extra is used for
     * logging, with a default when it is blank or absent.
     */
    const val ACTION_REQUEST_BLE_SYNC         = "com.rennorio.blebridge.ACTION_REQUEST_BLE_SYNC"
    const val ACTION_RESET_RSSI_STATE         = "com.rennorio.blebridge.ACTION_RESET_RSSI_STATE"
    /**
     * Carries EXTRA_LOSS_ENABLED, EXTRA_LOSS_INTERVAL and EXTRA_LOSS_INTERVAL_IN_SECONDS;
     * lossSettingsReceiver rebuilds a LossSettings from them and applies it through
     * updateLossSettings, which also persists it.
     */
    const val ACTION_UPDATE_LOSS_SETTINGS     = "com.rennorio.blebridge.ACTION_UPDATE_LOSS_SETTINGS"
    /**
     * Emitted for loss-alert triggers and for the skip reasons that logLossAlignSkip forwards;
     * EXTRA_LOSS_ALIGN_REASON is only present on skips.
     */
    const val ACTION_LOSS_ALIGN_EVENT         = "com.rennorio.blebridge.ACTION_LOSS_ALIGN_EVENT"

    const val EXTRA_BLE_DEVICE_ADDRESS        = "extra_ble_device_address"
    /**
     * Holds classicBtUp as it stands after handleBluetoothStateChange, which can still be true on
     * a down signal when the recheck says the target device remains connected.
     */
    const val EXTRA_CLASSIC_BT_CONNECTED      = "extra_is_connected"
    const val EXTRA_LOSS_ENABLED              = "extra_loss_enabled"
    /**
     * A count whose unit depends on EXTRA_LOSS_INTERVAL_IN_SECONDS: minutes when that flag is
     * false, seconds when it is true.
     */
    const val EXTRA_LOSS_INTERVAL             = "extra_loss_interval"
    const val EXTRA_LOSS_INTERVAL_IN_SECONDS  = "extra_loss_interval_in_seconds"
    const val EXTRA_LOSS_ALIGN_EVENT          = "extra_loss_align_event"
    const val EXTRA_LOSS_ALIGN_MSG            = "extra_loss_align_msg"
    const val EXTRA_LOSS_ALIGN_REASON         = "extra_loss_align_reason"
    const val EXTRA_LOSS_ALIGN_RSSI           = "extra_loss_align_rssi"
    const val EXTRA_LOSS_ALIGN_THRESHOLD      = "extra_loss_align_threshold"
    const val EXTRA_LOSS_ALIGN_FLAT_STILL     = "extra_loss_align_flat_still"
    const val EXTRA_LOSS_ALIGN_SENSORS       = "extra_loss_align_sensors"

    // ---------- 可调参数 ----------
    private const val DEFAULT_MINUTES = 30
    /**
     * With these defaults the alert interval is 30 minutes, i.e. 30 * 60 * 1000 = 1,800,000 ms
     * between reminders.
     */
    private const val DEFAULT_INTERVAL_IN_SECONDS = false
    private const val DEFAULT_ENABLED = false

    /**
     * Used by the main loop as the minimum gap between two ensureBleMatchesClassic launches while
     * classic is up and BLE is idle.
     */
    private const val POLLING_ROUND_COOLDOWN_MS = 3000L
    private const val CONNECTION_TIMEOUT_MS = 2000L

    // ---------- SharedPreferences Keys ----------
    private const val SP_NAME = "ble_monitor_settings"
    /**
     * All keys live in the private preferences file SP_NAME; loadSettingsFromSp and
     * refreshSettingsFromSpIfPossible read them, saveSettingsToSp and saveRssiThresholdToSp write
     * them, so the settings screen and this monitor meet through this store.
     */
    private const val SP_KEY_ENABLED = "settings_enabled"
    private const val SP_KEY_MINUTES = "settings_minutes"
    private const val SP_KEY_INTERVAL_IN_SECONDS = "settings_interval_in_seconds"
    private const val SP_KEY_RSSI_THRESHOLD = "settings_rssi_threshold"

    // ---------- 当前运行设置 ----------
    @Volatile
    private var currentRssiThreshold: Int = RSSI_THRESHOLD
    /**
     * Fallback threshold in dBm when the preferences hold no saved value; it matches the field's
     * initial value above.
     */
    private const val RSSI_THRESHOLD = -75

    /**
     * start and stop flip it with getAndSet, so repeated calls are no-ops; the loop, retries and
     * sync requests also check it before rescheduling or acting.
     */
    private val running = AtomicBoolean(false)

    /**
     * Both handlers post to the main looper, so loop ticks, retries and watchdogs all run on the
     * main thread; connectionTimeoutHandler carries only the direct-connect watchdog and the scan
     * timeout.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal val connectionTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so a finished activity can be collected; only used to show the loss-alert
     * dialog.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Cleared by stop(); the main loop treats a missing context as a reason to stop, and many
     * helpers fall back to persistAppContext when it is gone.
     */
    private var ctxRef: WeakReference<Context>? = null

    // 轮询
    private val pendingCmds = ArrayDeque<Byte>()
    /**
     * Targets of the current polling round; startSingleDeviceConnect puts exactly one address
     * here, and the success, cancel and reset paths empty it.
     */
    private val deviceQueue = ArrayList<String>()
    /**
     * Counted as "scanning" by the main loop, which then launches no new alignment; cleared on
     * success and by resetBleConnecting.
     */
    @Volatile private var hasStartedScan = false
    /**
     * Index into deviceQueue; nothing here moves it past 0, so retries keep aiming at the same
     * address until the failure count ends the round.
     */
    private var currentDeviceIndex = 0
    /**
     * Failures within the current round; it picks the retry delay and decides when the round is
     * abandoned (see onDeviceConnectionFailed).
     */
    private var consecutiveFailures = 0
    /**
     * At 3 failures the retry delay triples; at 3 * 2 = 6 failures the round ends.
     */
    private const val MAX_CONSECUTIVE_FAILURES = 3
    /**
     * Base delay; 300 ms is added where it is used, giving 1,100 ms between retries, or (800 +
     * 300) * 3 = 3,300 ms after three failures.
     */
    private const val DEVICE_RETRY_DELAY_MS = 800L
    /** 直连路径超时：若该时间内未 STATE_CONNECTED，转 ScanFilter 扫描 */
    private const val DIRECT_CONNECT_TIMEOUT_MS = 2500L
    /** 统一的扫描/连接超时时间 */
    private const val SCAN_CONNECT_TIMEOUT_MS = 4500L
    /** 日志去重最小间隔（同类 ALIGN_SKIP） */
    private const val ALIGN_SKIP_LOG_MIN_INTERVAL_MS = 3_000L
    /**
     * Together with lastAlignSkipLogAt, remembers the last ALIGN_SKIP reason written, so
     * flapAlignSkip can drop repeats.
     */
    private var lastAlignSkipWhy: String? = null
    private var lastAlignSkipLogAt = 0L
    /**
     * Time of the last alignment launched by the main loop; reset to 0 on a successful connection,
     * so a later drop can be realigned without waiting out the cooldown.
     */
    private var lastBleAlignAttemptAt = 0L
    /**
     * Read-only view for other code; the value itself changes only inside
     * handleBluetoothStateChange.
     */
    @JvmStatic
    val isClassicBtUp: Boolean get() = classicBtUp

    /** 当前轮次的连接超时任务（可取消） */
    internal var currentConnectionTimeoutTask: Runnable? = null
    /** 直连超时看门狗：超时后转 ScanFilter */
    private var directConnectCheckRunnable: Runnable? = null
    /**
     * True from startSingleDeviceConnect until success, round end or cancel; while it is true no
     * new round starts, and the watchdogs still act on timeouts.
     */
    internal var isPollingConnection = false
    internal var lastPollingRoundEndTime = 0L

    // ---------- RSSI velocity ----------
    private const val REQUIRED_CONSECUTIVE = 5

    // ---------- Alert / popup ----------
    private var lastAlertTime = 0L
    /**
     * Minimum gap between two loss-alert dialogs, measured from the moment the last one was shown.
     */
    private const val POPUP_COOLDOWN_MS = 30_000L
    private var lastPopupTime = 0L
    /**
     * Lets a new alert skip while a dialog is still on screen, and lets updateLossSettings dismiss
     * it when alerts are turned off.
     */
    private var activeDialogRef: WeakReference<AlertDialog>? = null

    // ---------- Notification ----------
    private const val NOTI_CHANNEL_ID = "rssi_alert_channel"
    private const val NOTI_CHANNEL_NAME = "RSSI Alerts"
    /**
     * A fixed id, so each new loss notification replaces the previous one instead of stacking.
     */
    private const val NOTI_ID_RSSI = 726833

    // ---------- OTA 请求接收器 ----------
    private var isOtaReceiverRegistered = false

    // ---------- 查询接收器 ----------
    private var isQueryReceiverRegistered = false

    // ---------- RSSI 重置接收器 ----------
    private var isResetReceiverRegistered = false

    // ---------- LossSettings 接收器 ----------
    private var isLossSettingsReceiverRegistered = false

    // ---------- 缓存状态 ----------
    @Volatile internal var bleConnecting = false
    /**
     * Main classic-link flag: it decides whether the loop samples RSSI or aligns BLE, and it is
     * checked before any gate retry or GATT-down alignment.
     */
    @Volatile private var classicBtUp = false
    /** 最近一次经典复查是否仍有 Rennorio 设备在线 */
    @Volatile private var rennorioClassicConnectedCached = false
    /** 最近一次解析出的 Rennorio primary MAC */
    @Volatile private var lastKnownPrimaryMac: String? = null
    /** GATT 断开防抖后的经典对齐 Runnable（gatt-down-debounced） */
    private var gattDownAlignRunnable: Runnable? = null
    /** 连接门控到期后的经典对齐 Runnable（connect-gate-expired） */
    private var connectGateRetryRunnable: Runnable? = null
    /**
     * Guards both gattDownAlignRunnable and connectGateRetryRunnable, which are replaced, cleared
     * and cancelled from the main loop, IO coroutines and external callers.
     */
    private val gateTaskLock = Any()

    /** 重连门控（teardown 冷却、GATT 断开防抖、静默超时） */
    internal val reconnectGate = BleReconnectGate()
    /**
     * Local view of the GATT link, cleared on connecting, disconnect and classic-down; every "is
     * GATT up" check here pairs it with BleConnectionManager.isConnected().
     */
    @Volatile private var gattConnected = false
    /**
     * While false, enqueueOrSend queues commands in pendingCmds instead of sending them.
     */
    @Volatile private var servicesReady = false

    /**
     * Cached device state published in snapshots; written by updateCacheAndBroadcastIfChanged and
     * the connection paths, and corrected from BleConnectionManager.isConnected() before each
     * snapshot.
     */
    @Volatile private var cacheIsConnected = false
    @Volatile private var cacheVersion = ""
    /**
     * -1 means no reading yet; both sides negative counts as an invalid pair in the battery check.
     */
    @Volatile private var cacheBatteryLeft = -1
    @Volatile private var cacheBatteryRight = -1
    @Volatile private var cachePrivacyLeft = false
    @Volatile private var cachePrivacyRight = false
    @Volatile private var cacheMac = ""
    @Volatile private var cacheDeviceType = ""

    /**
     * At most one coalescing task is pending; while it is set, further updates only change the
     * cache and ride along on that task.
     */
    private var coalesceRunnable: Runnable? = null
    /**
     * Last snapshot actually broadcast; the coalescing task compares against it to suppress
     * duplicates.
     */
    private var lastSnapshot: DeviceSnapshot? = null
    /**
     * Marks that an update arrived since the last coalesced send; the task sends nothing while it
     * is false.
     */
    @Volatile private var snapshotDirty = false
    /**
     * Updates arriving within 500 ms of the first one are folded into a single broadcast.
     */
    private const val SNAPSHOT_COALESCE_MS = 500L

    // RSSI 基本状态
    internal var lastState: Boolean? = null
    /**
     * Set while the battery recovery restarts the monitor; blocks a second recovery until start()
     * has been attempted or a valid battery pair arrives.
     */
    @Volatile private var isBatteryRecoveryInProgress = false

    // ---------- Loss Alert Settings & Loss Alert ----------
    private val alertInFlight = AtomicBoolean(false)   // 仅作为「一次触发只弹一次」的幂等闸门，与时间戳无关
    /**
     * Set only inside playWavReminder and cleared by stop, completion or error; the listeners
     * compare it by identity, so a stale player cannot clear a newer one.
     */
    @Volatile
    private var reminderPlayer: MediaPlayer? = null
    /**
     * True from routing setup until playback ends; while it is true the main loop ignores a
     * classic-down signal, and stopReminderPlayer uses it to decide whether audio state must be
     * restored.
     */
    @Volatile
    private var reminderPlaybackActive = false
    /**
     * Whether the current playback opened SCO, so the restore path knows it has to stop it.
     */
    @Volatile
    private var reminderScoStarted = false
    /**
     * The most recent focus request, kept so it can be abandoned later.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Sliding window of up to REQUIRED_CONSECUTIVE below-threshold samples in a row; any sample
     * above the threshold empties it.
     */
    private val rssiWindow = ArrayDeque<Int>(REQUIRED_CONSECUTIVE)

    /**
     * Swapped as a whole, so readers always see an enabled/minutes/unit triple from the same
     * update.
     */
    private val currentSettings = AtomicReference(LossSettings(DEFAULT_ENABLED, DEFAULT_MINUTES, DEFAULT_INTERVAL_IN_SECONDS))

    /**
     * Loss-alert configuration; minutes is read as seconds when intervalInSeconds is true (see
     * getAlertIntervalMs).
     */
    data class LossSettings(
        val enabled: Boolean,
        val minutes: Int,
        val intervalInSeconds: Boolean
    )

    /**
     * A battery reading equal to this value on either side marks the whole pair invalid.
     */
    private const val INVALID_BATTERY_SENTINEL = 127
    /**
     * Ten invalid pairs in a row, with no valid pair between them, trigger the
     * disconnect/stop/start recovery.
     */
    private const val BATTERY_INVALID_RESTART_THRESHOLD = 10

    private val batteryInvalidConsecutive = AtomicInteger(0)
    /**
     * Audio state captured before the reminder plays and put back by restoreAfterSpeak; null means
     * nothing was captured.
     */
    private var savedMode: Int? = null
    private var savedSpeakerOn: Boolean? = null
    /**
     * Saved stream volumes, filled only when null, so a second boost before a restore keeps the
     * original levels.
     */
    private var savedMusicVolume: Int? = null
    private var savedVoiceCallVolume: Int? = null

    // ---------- 协程作用域 ----------
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Both scopes use a SupervisorJob, so one failing child does not cancel the rest; stop()
     * cancels only children, so the scopes stay usable after a restart.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ---------- OTA 请求接收器 ----------
    private val otaRequestReceiver = object : BroadcastReceiver() {
        // Handles OTA disconnect requests: stops the monitor, drops the GATT link and clears
        // polling state, then confirms with ACTION_DISCONNECT_COMPLETE to this package; the
        // reconnect action is registered but ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.rennorio.ble.ACTION_REQUEST_DISCONNECT" -> {
                    Timber.tag(TAG).d("📨 [OTA] 收到断开请求")
                    // stop() runs first, so the loop and pending alignments cannot reconnect after
                    // disconnect(); the completion broadcast goes out only if all three calls
                    // return without throwing.
                    try {
                        stop()
                        BleConnectionManager.disconnect()
                        resetBleConnecting()
                        // stop() has already cleared ctxRef, so the receiver's own context is the
                        // normal source here; with neither available, no completion is sent.
                        val ctx = context ?: ctxRef?.get() ?: return
                        val completeIntent = Intent("com.rennorio.ble.ACTION_DISCONNECT_COMPLETE")
                            .setPackage(ctx.packageName)
                        ctx.sendBroadcast(completeIntent)
                        Timber.tag(TAG).d("📡 [OTA] 已发送断开完成通知")
                    } catch (e: Exception) {
                        Timber.tag(TAG).e(e, "❌ [OTA] 断开失败")
                    }
                }
                "com.rennorio.ble.ACTION_REQUEST_RECONNECT" -> {
                    // 不处理
                }
            }
        }
    }

    // ---------- RSSI 重置接收器 ----------
    private val resetRssiReceiver = object : BroadcastReceiver() {
        // Clears the RSSI window and the alert timing through resetAlertThrottle.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_RESET_RSSI_STATE) {
                Timber.tag(TAG).d("📨 收到重置 RSSI 状态请求")
                resetAlertThrottle("ACTION_RESET_RSSI_STATE")
            }
        }
    }

    // ---------- LossSettings 接收器（跨进程 → ble-bridge 内 updateLossSettings） ----------
    private val lossSettingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != ACTION_UPDATE_LOSS_SETTINGS) return
            // Missing extras fall back to the defaults; for example, an intent with only
            // EXTRA_LOSS_ENABLED=true yields LossSettings(true, 30, false).
            val enabled = intent.getBooleanExtra(EXTRA_LOSS_ENABLED, DEFAULT_ENABLED)
            val minutes = intent.getIntExtra(EXTRA_LOSS_INTERVAL, DEFAULT_MINUTES)
            val intervalInSeconds =
                intent.getBooleanExtra(EXTRA_LOSS_INTERVAL_IN_SECONDS, DEFAULT_INTERVAL_IN_SECONDS)
            val settings = LossSettings(enabled, minutes, intervalInSeconds)
            Timber.tag(TAG).i("📨 [LossAlert] 跨进程设置广播：$settings")
            updateLossSettings(settings)
        }
    }

    // ---------- 查询接收器 ----------
    private val queryReceiver = object : BroadcastReceiver() {
        // Uses the receiver's context, else the stored one; drops the intent when neither exists.
        override fun onReceive(context: Context?, intent: Intent?) {
            val ctx = context ?: ctxRef?.get() ?: return
            when (intent?.action) {
                ACTION_QUERY_DEVICE_STATE -> {
                    sendDeviceSnapshot(ctx)
                }
                ACTION_REQUEST_BLE_SYNC -> {
                    // An absent or blank reason becomes "app-classic-up-ble-down" for the logs;
                    // requestBleSync does nothing unless the monitor is running.
                    val reason = intent.getStringExtra("reason")
                        ?.takeIf { it.isNotBlank() }
                        ?: "app-classic-up-ble-down"
                    flapDiag(ctx, "BLE_SYNC_INTENT reason=$reason")
                    requestBleSync(ctx, reason)
                }
            }
        }
    }

    /**
     * On API 33+ the receiver is registered as not exported, so only this app can deliver the
     * reset action; the flag is set only after registration succeeds.
     */
    private fun registerResetRssiReceiver(context: Context) {
        try {
            val filter = IntentFilter(ACTION_RESET_RSSI_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(resetRssiReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(resetRssiReceiver, filter)
            }
            isResetReceiverRegistered = true
            Timber.tag(TAG).d("✅ RSSI 重置接收器已注册")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "❌ 注册 RSSI 重置接收器失败")
        }
    }

    private fun registerLossSettingsReceiver(context: Context) {
        try {
            val filter = IntentFilter(ACTION_UPDATE_LOSS_SETTINGS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(lossSettingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(lossSettingsReceiver, filter)
            }
            isLossSettingsReceiverRegistered = true
            Timber.tag(TAG).d("✅ LossSettings 接收器已注册")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "❌ 注册 LossSettings 接收器失败")
        }
    }

    /**
     * Resolved through ctxRef, so it is null after stop(), and the audio helpers then skip their
     * work.
     */
    private fun getAudioManager(): AudioManager? =
        (ctxRef?.get()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)

    /**
     * Survives stop(); persistence, flapDiag and the audio paths fall back to it when ctxRef is
     * gone.
     */
    @Volatile
    private var persistAppContext: Context? = null

    /** 设置界面持久化用：应用级 Context，与 init/start 状态无关 */
    @JvmStatic
    fun attachApplicationContext(context: Context) {
        persistAppContext = context.applicationContext
    }

    /**
     * Partial setup that neither starts the loop nor registers receivers: it loads settings,
     * prepares the connection manager and the notification channel, and clears lastState so the
     * first tick after start counts as a change.
     */
    @JvmStatic
    fun init(context: Context) = synchronized(this) {
        persistAppContext = context.applicationContext
        ctxRef = WeakReference(context.applicationContext)
        loadSettingsFromSp(context.applicationContext)
        BleConnectionManager.init(context.applicationContext)
        // The manager's callback is re-posted to the main handler, so handlePollingGattConnected
        // always runs on the main thread alongside the other polling state changes.
        BleConnectionManager.onPollingGattConnected = { address ->
            handler.post { handlePollingGattConnected(address) }
        }
        ensureAlertChannel(context.applicationContext)
        lastState = null
        Timber.tag(TAG).i("✅ BleMonitor 初始化完成")
    }

    // 可关闭的启动（仅在 ble-bridge 内部使用）
    @JvmStatic
    fun start(context: Context) {
        // getAndSet makes start idempotent: a second call while running returns without
        // re-registering anything.
        if (running.getAndSet(true)) {
            Timber.tag(TAG).i("start() - 已在运行中")
            return
        }

        val appCtx = context.applicationContext
        persistAppContext = appCtx
        ctxRef = WeakReference(appCtx)

        loadSettingsFromSp(appCtx)
        // The flat/still sensor monitor runs only while alerts are enabled; updateLossSettings
        // starts and stops it when the setting is toggled.
        if (isAlertEnabled()) {
            PhoneFlatStillMonitor.start(appCtx)
        }

        // The connection manager is set up again here, so start works without a prior init; the
        // reconnect guard below returns false while lastKnownPrimaryMac is null, so inbound links
        // are refused until an alignment pass resolves a primary.
        BleConnectionManager.init(appCtx)
        BleConnectionManager.onPollingGattConnected = { address ->
            handler.post { handlePollingGattConnected(address) }
        }
        // 入站连接/ACL up 必须校验 Rennorio MAC，拒绝非当前设备
        BleConnectionManager.reconnectGuard = { addr ->
            lastKnownPrimaryMac?.let { sameMac(addr, it) } ?: false
        }
        ensureAlertChannel(appCtx)
        lastState = null

        // 注册 OTA/查询/RSSI重置/LossSettings 接收器
        if (!isOtaReceiverRegistered) registerOtaRequestReceiver(appCtx)
        // Each flag is set only after its registration succeeded and cleared only after
        // unregistering, so a restart registers each receiver once.
        if (!isQueryReceiverRegistered) registerQueryReceiver(appCtx)
        if (!isResetReceiverRegistered) registerResetRssiReceiver(appCtx)
        if (!isLossSettingsReceiverRegistered) registerLossSettingsReceiver(appCtx)

        Timber.tag(TAG).i("▶️ BleMonitor 启动")
        // The first tick runs right away on the main thread; every later tick reschedules itself
        // 1,000 ms out.
        handler.post(checkRunnable)
    }

    @JvmStatic
    fun stop() {
        // Only the call that flips running from true to false tears down; a second stop is a
        // no-op.
        if (!running.getAndSet(false)) {
            Timber.tag(TAG).i("stop() - 未在运行")
            return
        }
        // Timers are removed first, so no loop tick, gate retry or GATT-down alignment can fire
        // and restart a connection while the rest is torn down.
        handler.removeCallbacks(checkRunnable)
        cancelGattDownAlign()
        cancelConnectGateRetry()
        reconnectGate.resetAll()
        cancelConnectionPolling()
        releaseReminderPlayer()
        resetRssiState()
        PhoneFlatStillMonitor.stop()
        // 只取消子任务，作用域保持可用，便于 stop() 后再次 start()
        mainScope.coroutineContext.cancelChildren()
        // cancelChildren ends pending alignment coroutines without cancelling the scope jobs, so a
        // later start() can launch new ones.
        ioScope.coroutineContext.cancelChildren()

        // Read before ctxRef is cleared below, because unregistering needs it; if it is null, the
        // unregister blocks are skipped and their flags keep their values.
        val ctx = ctxRef?.get()

        // 注销 OTA 接收器
        if (isOtaReceiverRegistered && ctx != null) {
            try {
                ctx.unregisterReceiver(otaRequestReceiver)
                isOtaReceiverRegistered = false
                Timber.tag(TAG).d("✅ OTA接收器已注销")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "❌ 注销OTA失败")
            }
        }

        // 注销查询接收器
        if (isQueryReceiverRegistered && ctx != null) {
            try {
                ctx.unregisterReceiver(queryReceiver)
                isQueryReceiverRegistered = false
                Timber.tag(TAG).d("✅ Query接收器已注销")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "❌ 注销Query失败")
            }
        }

        // 注销 RSSI 重置接收器
        if (isResetReceiverRegistered && ctx != null) {
            try {
                ctx.unregisterReceiver(resetRssiReceiver)
                isResetReceiverRegistered = false
                Timber.tag(TAG).d("✅ RSSI重置接收器已注销")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "❌ 注销RSSI重置接收器失败")
            }
        }

        // 注销 LossSettings 接收器
        if (isLossSettingsReceiverRegistered && ctx != null) {
            try {
                ctx.unregisterReceiver(lossSettingsReceiver)
                isLossSettingsReceiverRegistered = false
                Timber.tag(TAG).d("✅ LossSettings接收器已注销")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "❌ 注销LossSettings接收器失败")
            }
        }

        // With the references cleared, a stray loop tick stops at once and the helpers fall back
        // to persistAppContext.
        ctxRef = null
        activityRef = null
        activeDialogRef = null

        Timber.tag(TAG).i("⏹️ BleMonitor 停止")
    }

    /**
     * Holds the activity weakly; it is only used to show the loss-alert dialog.
     */
    @JvmStatic
    fun attachActivity(activity: Activity) { activityRef = WeakReference(activity) }

    /**
     * Compares against the held instance, so a late detach from an old activity does not clear a
     * newer one.
     */
    @JvmStatic
    fun detachActivity(activity: Activity) {
        if (activityRef?.get() == activity) activityRef = null
    }

    // ---------- OTA 请求接收器注册 ----------
    private fun registerOtaRequestReceiver(context: Context) {
        // Same registration pattern as the other receivers, with both OTA actions in one filter.
        try {
            val filter = IntentFilter().apply {
                addAction("com.rennorio.ble.ACTION_REQUEST_DISCONNECT")
                addAction("com.rennorio.ble.ACTION_REQUEST_RECONNECT")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(otaRequestReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(otaRequestReceiver, filter)
            }
            isOtaReceiverRegistered = true
            Timber.tag(TAG).d("✅ OTA请求接收器已注册")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "❌ 注册OTA请求接收器失败")
        }
    }

    private fun registerQueryReceiver(context: Context) {
        // Returns at once if already registered, on top of the check in start().
        if (isQueryReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_QUERY_DEVICE_STATE)
            addAction(ACTION_REQUEST_BLE_SYNC)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(queryReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(queryReceiver, filter)
        }
        isQueryReceiverRegistered = true
        Timber.tag(TAG).d("✅ Query/BLE_SYNC receiver registered")
    }

    /**
     * Answers a query: it first corrects the connection flag from the manager, then broadcasts the
     * cached snapshot unconditionally.
     */
    private fun sendDeviceSnapshot(context: Context) {
        val actual = BleConnectionManager.isConnected()
        if (cacheIsConnected != actual) {
            Timber.tag(TAG).d("🔄 查询时同步连接状态：cache=$cacheIsConnected -> actual=$actual")
            cacheIsConnected = actual
        }
        // 查询这里，一定给一次（忽略合并逻辑）
        Timber.tag(TAG).d("✅ 查询响应：一定给一次（force=true），用缓存内容")
        // Setting the dirty flag and lastSnapshot here means a coalesced task that runs next sends
        // nothing unless the state changed after this reply.
        snapshotDirty = true
        val s = currentSnapshot()
        val intent = Intent(ACTION_DEVICE_STATE_SNAPSHOT).apply {
            `package` = context.packageName
            putExtra("isConnected", s.isConnected)
            putExtra("version", s.version)
            putExtra("batteryLeft", s.bl)
            putExtra("batteryRight", s.br)
            putExtra("privacyLeft", s.pl)
            putExtra("privacyRight", s.pr)
            putExtra("mac", s.mac)
            putExtra("deviceType", s.deviceType)
        }
        context.sendBroadcast(intent)
        lastSnapshot = s
        Timber.tag(TAG).d("📤(query) 已发送设备快照 - $s")
    }

    /**
     * BLE↔经典对齐入口：在 IO 上按当前经典连接校准 BLE。
     */
    @JvmStatic
    fun requestBleSync(context: Context, reason: String = "") {
        // Does nothing when stopped or when the device has no Bluetooth adapter; otherwise it logs
        // the request and hands the alignment to the IO scope.
        if (!running.get()) return
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val appCtx = context.applicationContext
        if (reason.isNotBlank()) Timber.tag(TAG).d("🔄 requestBleSync($reason)")
        flapDiag(
            appCtx,
            "BLE_SYNC_REQ reason=${reason.ifBlank { "(none)" }} " +
                "classicBtUp=$classicBtUp gattUp=${gattConnected || BleConnectionManager.isConnected()} " +
                "allowAutoReconnect=${BleConnectionManager.allowAutoReconnect}",
        )
        // Fire-and-forget on ioScope; repeated calls each launch their own pass, and
        // startSingleDeviceConnect refuses to start a second round while one is polling.
        ioScope.launch { ensureBleMatchesClassic(adapter, appCtx) }
    }

    /**
     * A data class, so equality compares every field; the coalescing task relies on that to detect
     * changes.
     */
    private data class DeviceSnapshot(
        val isConnected: Boolean,
        val version: String,
        val bl: Int,
        val br: Int,
        val pl: Boolean,
        val pr: Boolean,
        val mac: String,
        val deviceType: String
    )

    // 对外：低频数据更新（合并广播）
    @JvmStatic
    fun updateCacheAndBroadcastIfChanged(
        context: Context,
        isConnected: Boolean? = null,
        version: String? = null,
        batteryLeft: Int? = null,
        batteryRight: Int? = null,
        privacyLeft: Boolean? = null,
        privacyRight: Boolean? = null,
        mac: String? = null,
        deviceType: String? = null
    ) {
        // 应用更新
        if (isConnected != null) {
            // Each non-null argument overwrites its cache field and null leaves it alone. A false
            // isConnected wipes the details first, so a call with isConnected=false and
            // version="1.2" ends with version "1.2" and every other detail cleared.
            cacheIsConnected = isConnected
            if (!isConnected) clearDeviceDetailCache()
        }
        version?.let { cacheVersion = it }
        batteryLeft?.let { cacheBatteryLeft = it }
        batteryRight?.let { cacheBatteryRight = it }
        privacyLeft?.let { cachePrivacyLeft = it }
        privacyRight?.let { cachePrivacyRight = it }
        mac?.let { cacheMac = it }
        deviceType?.let { cacheDeviceType = it }

        // 电量无效检测与自愈触发
        if (batteryLeft != null || batteryRight != null) {
            // Judged on the merged cache, and only when this call carried a battery value, so
            // other updates neither extend nor reset the streak.
            val l = cacheBatteryLeft
            val r = cacheBatteryRight
            // For example, L=127, R=80 is invalid, and so is L=-1, R=-1; L=-1, R=55 is valid and
            // resets the streak.
            val invalidPair = (l == INVALID_BATTERY_SENTINEL || r == INVALID_BATTERY_SENTINEL) || (l < 0 && r < 0)
            if (!invalidPair) {
                batteryInvalidConsecutive.set(0)
                isBatteryRecoveryInProgress = false
            } else {
                val cnt = batteryInvalidConsecutive.incrementAndGet()
                Timber.tag(TAG).w("⚠️ 电量无效连续命中 $cnt/$BATTERY_INVALID_RESTART_THRESHOLD (L=$l, R=$r)")
                // The recovery flag stops a second recovery while the restart is pending, and the
                // counter restarts at 0, so another ten invalid pairs are needed after it.
                if (cnt >= BATTERY_INVALID_RESTART_THRESHOLD && !isBatteryRecoveryInProgress) {
                    isBatteryRecoveryInProgress = true
                    batteryInvalidConsecutive.set(0)
                    val appCtx = ctxRef?.get() ?: context.applicationContext
                    Timber.tag(TAG).e("🛟 电量连续无效达到阈值，触发恢复：stop/start BleMonitor + disconnect()")
                    flapDiag(
                        appCtx,
                        "BATT_INVALID_RECOVERY left=$l right=$r " +
                            "streak=$BATTERY_INVALID_RESTART_THRESHOLD " +
                            "gattWasUp=${gattConnected || BleConnectionManager.isConnected()} " +
                            "classicBtUp=$classicBtUp",
                    )
                    // Posted to the main handler so the teardown runs on the loop's thread;
                    // start() follows stop() 800 ms later, and the recovery flag is cleared
                    // whether start succeeds or throws.
                    handler.post {
                        runCatching { BleConnectionManager.disconnect() }
                        runCatching { stop() }
                        handler.postDelayed({
                            try { start(appCtx) } catch (e: Throwable) {
                                Timber.tag(TAG).e(e, "❌ 电量恢复 start() 失败: ${e.message}")
                            } finally {
                                isBatteryRecoveryInProgress = false
                            }
                        }, 800)
                    }
                }
            }
        }

        /**
         * Every call marks the state dirty and goes through the 500 ms coalescer, even when
         * nothing changed; the coalescer then drops identical snapshots.
         */
        snapshotDirty = true
        scheduleCoalescedSnapshot(context)
    }

    /**
     * Builds a snapshot from the current cache fields; used by the coalesced, query and disconnect
     * broadcasts.
     */
    private fun currentSnapshot() = DeviceSnapshot(
        cacheIsConnected, cacheVersion,
        cacheBatteryLeft, cacheBatteryRight,
        cachePrivacyLeft, cachePrivacyRight,
        cacheMac, cacheDeviceType
    )

    /** 未连接时清空设备详情缓存（版本、电量、隐私、MAC、类型）。*/
    private fun clearDeviceDetailCache() {
        // Restores the "unknown" defaults (empty strings, -1 batteries, privacy off); the
        // connection flag is left to the caller.
        cacheVersion = ""
        cacheBatteryLeft = -1
        cacheBatteryRight = -1
        cachePrivacyLeft = false
        cachePrivacyRight = false
        cacheMac = ""
        cacheDeviceType = ""
    }

    /**
     * Corrects the connection flag first, then either schedules one broadcast 500 ms out or, if a
     * task is already pending, lets that task pick up the new values.
     */
    private fun scheduleCoalescedSnapshot(context: Context) {
        // 检查真实状态
        val actual = BleConnectionManager.isConnected()
        if (cacheIsConnected != actual) {
            Timber.tag(TAG).d("🔄 同步连接状态：cache=$cacheIsConnected -> actual=$actual")
            cacheIsConnected = actual
        }

        if (coalesceRunnable != null) return

        // The task clears its own slot first, so an update arriving during the send schedules a
        // fresh task; it re-reads the real connection state because it may have changed during the
        // delay.
        coalesceRunnable = Runnable {
            coalesceRunnable = null

            // 延迟期间再次检查
            val actualNow = BleConnectionManager.isConnected()
            if (cacheIsConnected != actualNow) {
                Timber.tag(TAG).d("🔄 延迟期间连接状态变化：cache=$cacheIsConnected -> actual=$actualNow")
                cacheIsConnected = actualNow
            }

            val now = currentSnapshot()
            val same = (now == lastSnapshot)
            val connSame = (lastSnapshot?.isConnected == now.isConnected)

            // Sends only when something changed since the last broadcast: a battery update from 80
            // to 80 leaves the snapshot equal and sends nothing, while 80 to 79 sends.
            if (snapshotDirty && (!same || !connSame)) {
                lastSnapshot = now
                val intent = Intent(ACTION_DEVICE_STATE_SNAPSHOT).apply {
                    `package` = context.packageName
                    putExtra("isConnected", now.isConnected)
                    putExtra("version", now.version)
                    putExtra("batteryLeft", now.bl)
                    putExtra("batteryRight", now.br)
                    putExtra("privacyLeft", now.pl)
                    putExtra("privacyRight", now.pr)
                    putExtra("mac", now.mac)
                    putExtra("deviceType", now.deviceType)
                }
                context.sendBroadcast(intent)
                Timber.tag(TAG).d("📤(coalesced) 已发送设备快照 - $now")
            }
            // Cleared even when nothing was sent, so the next update starts a new cycle.
            snapshotDirty = false
        }
        handler.postDelayed(coalesceRunnable!!, SNAPSHOT_COALESCE_MS)
    }

    // ---------- Loss Alert（纯 RSSI+阈值；持久化 enabled / minutes / intervalInSeconds / threshold） ----------
    private fun loadSettingsFromSp(context: Context) {
        // Replaces the in-memory settings and threshold with the stored ones, using the defaults
        // for missing keys.
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val enabled = sp.getBoolean(SP_KEY_ENABLED, DEFAULT_ENABLED)
        val minutes = sp.getInt(SP_KEY_MINUTES, DEFAULT_MINUTES)
        val intervalInSeconds = sp.getBoolean(SP_KEY_INTERVAL_IN_SECONDS, DEFAULT_INTERVAL_IN_SECONDS)
        val threshold = sp.getInt(SP_KEY_RSSI_THRESHOLD, RSSI_THRESHOLD)

        currentSettings.set(LossSettings(enabled, minutes, intervalInSeconds))
        currentRssiThreshold = threshold
        Timber.tag(TAG).i(
            "📥 加载持久化设置：enabled=$enabled, interval=$minutes, intervalInSeconds=$intervalInSeconds, rssiThreshold=$threshold"
        )
    }

    /**
     * 计算阈值前从 SP 拉一次，避免内存与持久化不一致。
     * 若 SP 中 enabled 由开变关，清零 lastAlertTime。
     */
    private fun refreshSettingsFromSpIfPossible() {
        // Called before every RSSI judgement and again at trigger time, so a change written by the
        // settings screen takes effect on the next sample; without any context the current values
        // stay.
        val appCtx = ctxRef?.get() ?: persistAppContext ?: return
        val sp = appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val enabled = sp.getBoolean(SP_KEY_ENABLED, DEFAULT_ENABLED)
        val minutes = sp.getInt(SP_KEY_MINUTES, DEFAULT_MINUTES)
        val intervalInSeconds = sp.getBoolean(SP_KEY_INTERVAL_IN_SECONDS, DEFAULT_INTERVAL_IN_SECONDS)
        val newThreshold = sp.getInt(SP_KEY_RSSI_THRESHOLD, RSSI_THRESHOLD)
        val fromSp = LossSettings(enabled, minutes, intervalInSeconds)
        val cur = currentSettings.get()
        if (currentRssiThreshold != newThreshold) {
            Timber.tag(TAG).i(
                "🔄 [LossAlert] SP threshold changed: old=$currentRssiThreshold -> new=$newThreshold",
            )
            currentRssiThreshold = newThreshold
        }
        if (cur != fromSp) {
            Timber.tag(TAG).i("🔄 [LossAlert] SP settings changed: old=$cur -> new=$fromSp")
            // Turning alerts off resets lastAlertTime, so enabling them later is not held back by
            // the old interval.
            if (cur.enabled && !fromSp.enabled) {
                lastAlertTime = 0L
            }
            currentSettings.set(fromSp)
        } else if (!fromSp.enabled) {
            Timber.tag(TAG).d(
                "🧪 [LossAlert] refresh: enabled=false (no change) intervalMs=${getAlertIntervalMs()} lastAlertTime=$lastAlertTime",
            )
        }
    }

    /**
     * Also writes the current threshold, so saving settings never leaves the stored threshold
     * behind the in-memory one.
     */
    private fun saveSettingsToSp(context: Context, settings: LossSettings) {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.edit()
            .putBoolean(SP_KEY_ENABLED, settings.enabled)
            .putInt(SP_KEY_MINUTES, settings.minutes)
            .putBoolean(SP_KEY_INTERVAL_IN_SECONDS, settings.intervalInSeconds)
            .putInt(SP_KEY_RSSI_THRESHOLD, currentRssiThreshold)
            .apply()
        Timber.tag(TAG).i("💾 保存设置：$settings")
    }

    private fun saveRssiThresholdToSp(context: Context, threshold: Int) {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.edit().putInt(SP_KEY_RSSI_THRESHOLD, threshold).apply()
        Timber.tag(TAG).i("💾 保存 RSSI threshold: $threshold")
    }

    /**
     * Updates memory first, then persists through the first available context; with none, the new
     * value is kept in memory only.
     */
    private fun updateRssiThreshold(newThreshold: Int, context: Context?) {
        val old = currentRssiThreshold
        currentRssiThreshold = newThreshold
        val appCtx = context?.applicationContext ?: persistAppContext ?: ctxRef?.get()?.applicationContext
        appCtx?.let { saveRssiThresholdToSp(it, newThreshold) }
        Timber.tag(TAG).i("🎯 [LossAlert] RSSI threshold 更新: $old -> $newThreshold")
    }

    /**
     * RSSI 校准：读取当前连接设备的 rssi 强度，新阈值 = 当前 rssi + (-30)，并清 LossAlert 缓存。
     * 与 LossAlert 的 enabled 无关，仅更新阈值来源。
     */
    @JvmStatic
    fun updateThresholdFromCurrentRssi(context: Context) {
        val appCtx = context.applicationContext
        // The threshold is set 30 dB below the live reading, e.g. a reading of -50 dBm gives -80;
        // the callback then clears the window and the alert timing. runCatching covers exceptions
        // thrown out of the readRemoteRssi call.
        runCatching {
            BleConnectionManager.readRemoteRssi { rssiValue ->
                val newThreshold = rssiValue.toInt() - 30
                updateRssiThreshold(newThreshold, appCtx)
                resetAlertThrottle(
                    reason = "calibration_threshold_updated rssi=${rssiValue.toInt()} threshold=$newThreshold",
                )
            }
        }.onFailure { e ->
            Timber.tag(TAG).e(e, "❌ [LossAlert] 读取当前 RSSI 并更新阈值失败: ${e.message}")
        }
    }

    /**
     * 校准/重置后仅清零提醒计时，不立刻允许下一弹；播报成功后再写入 [lastAlertTime] 起算间隔。
     */
    @JvmStatic
    fun resetAlertThrottle(reason: String = "external") {
        // Empties the window and zeroes lastAlertTime; because the throttle check in
        // handleRssiValue applies only when lastAlertTime > 0, the next five qualifying samples
        // can alert without waiting for an interval.
        resetRssiState()
        lastAlertTime = 0L
        alertInFlight.set(false)
        Timber.tag(TAG).i(
            "✅ [LossAlert] 校准/重置提醒计时 reason=$reason lastAlertTime=0 intervalMs=${getAlertIntervalMs()}（下次音频播放成功后再开始计时）",
        )
    }

    private fun startAlertThrottleAfterPlaySuccess() {
        // Called right after start() succeeds rather than on completion, so the interval counts
        // from when playback began, and the in-flight gate reopens at that point.
        lastAlertTime = System.currentTimeMillis()
        alertInFlight.set(false)
        Timber.tag(TAG).i(
            "✅ [LossAlert] 提醒音频已播放，开始计时 lastAlertTime=$lastAlertTime intervalMs=${getAlertIntervalMs()}（约 ${getAlertIntervalMs() / 1000}s 内不再重复提醒）",
        )
    }

    /**
     * Converts the stored count to ms: minutes=30 with intervalInSeconds=false gives 30 * 60 *
     * 1000 = 1,800,000 ms; minutes=30 with intervalInSeconds=true gives 30,000 ms.
     */
    private fun getAlertIntervalMs(): Long {
        val s = getCurrentSettings()
        val deltaMs = (if (s.intervalInSeconds) s.minutes else s.minutes * 60) * 1000L
        return deltaMs
    }

    private fun getCurrentSettings(): LossSettings = currentSettings.get()

    private fun isAlertEnabled(): Boolean = getCurrentSettings().enabled

    /**
     * 由跨进程广播或内部调用更新设置
     * enabled=false 时清掉进行中/历史状态，确保后续不再弹出
     */
    @JvmStatic
    fun updateLossSettings(settings: LossSettings) {
        // Applies the new settings at once and persists them when a context exists. When alerts
        // are turned off it cancels everything in progress: the window, the timer, the in-flight
        // gate, playback, the dialog and the flat/still monitor.
        val old = getCurrentSettings()
        currentSettings.set(settings)

        val appCtx = persistAppContext ?: ctxRef?.get()?.applicationContext
        appCtx?.let { saveSettingsToSp(it, settings) }

        if (!settings.enabled) {
            resetRssiState()
            lastAlertTime = 0L
            alertInFlight.set(false)
            stopReminderPlayer()
            try { activeDialogRef?.get()?.dismiss() } catch (_: Throwable) {}
            PhoneFlatStillMonitor.stop()
        } else if (appCtx != null) {
            PhoneFlatStillMonitor.start(appCtx)
        }
        val flatStill = PhoneFlatStillMonitor.isFlatStill()
        Timber.tag(TAG).i("✅ [LossAlert] 设置更新：$old → $settings flatStill=$flatStill")

        // 切换开关或更改间隔时发送校准日志
        if (old.enabled != settings.enabled || old.minutes != settings.minutes) {
            // Logged only when the enabled flag or the count changes; a unit-only change
            // (intervalInSeconds) is applied without a log line.
            AlignDiag.loss(
                "event=toggle enabled=${settings.enabled} minutes=${settings.minutes} " +
                    "intervalInSeconds=${settings.intervalInSeconds} " +
                    "${PhoneFlatStillMonitor.snapshotFields()} source=bridge",
            )
        }
    }

    // ---------- 主循环 ----------
    /** 主循环诊断日志间隔（ms） */
    private const val DUMP_INTERVAL_MS = 10_000L
    internal var lastDumpMs = 0L

    private val checkRunnable = object : Runnable {
        // One tick: handle an adapter-off teardown, probe the classic state and apply any change,
        // then either sample RSSI or decide whether to align BLE; it reschedules itself every
        // 1,000 ms while running.
        override fun run() {
            // Without a context the monitor stops itself, and the tick is not rescheduled.
            val ctx = ctxRef?.get() ?: return stop()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // A device without an adapter skips this branch and reaches the probe, which reports
            // false.
            if (adapter != null && !adapter.isEnabled) {
                // Must run even when lastState==false: GATT may still be up after user turns Bluetooth off
                if (bleConnecting || isPollingConnection || gattConnected ||
                    cacheIsConnected || BleConnectionManager.isConnected()
                ) {
                    Timber.tag(TAG).w("📴 适配器已关闭，强制 teardown（绕过 lastState 对比）")
                    flapDiag(
                        ctx,
                        "ADAPTER_OFF_TEARDOWN gattWasUp=${gattConnected || BleConnectionManager.isConnected()} " +
                            "bleConnecting=$bleConnecting polling=$isPollingConnection " +
                            "cacheIsConnected=$cacheIsConnected classicBtUp=$classicBtUp",
                    )
                    handleBluetoothStateChange(false, ctx)
                }
                // Recorded as down so that, once the adapter returns, a connected probe counts as
                // a change and runs the classic-up path.
                lastState = false
                if (running.get()) handler.postDelayed(this, 1000)
                return
            }

            val state = probeClassicBluetoothConnected(ctx)
            // Null means the connect permission is missing; the tick leaves all state unchanged
            // and tries again a second later.
            if (state == null) {
                if (running.get()) handler.postDelayed(this, 1000)
                return
            }

            // lastState is updated only when the change is applied; during reminder playback a
            // down signal is skipped and seen again on the next tick.
            if (lastState == null || lastState != state) {
                if (!state && reminderPlaybackActive) {
                    Timber.tag(TAG).d("[LossAlert] playback_protected skip classic-down")
                } else {
                    handleBluetoothStateChange(state, ctx)
                    lastState = state
                }
            }

            // Uses classicBtUp rather than the probe result, since handleBluetoothStateChange may
            // hold it up despite a down signal.
            if (classicBtUp) {
                val gattUp = BleConnectionManager.isConnected()
                when {
                    gattUp -> {
                        monitorBleRssi(ctx)
                    }
                    // A round already in progress is left alone; only a throttled log line is
                    // written.
                    isPollingConnection || bleConnecting || hasStartedScan -> {
                        val why = when {
                            isPollingConnection -> "polling"
                            bleConnecting -> "connecting"
                            else -> "scanning"
                        }
                        flapAlignSkip(
                            ctx,
                            why,
                            "classicBtUp=true gattUp=false allowAutoReconnect=${BleConnectionManager.allowAutoReconnect}",
                        )
                    }
                    BleConnectionManager.isConnectingOrReconnectPending() -> {
                        flapAlignSkip(
                            ctx,
                            "reconnect_pending",
                            "classicBtUp=true gattUp=false allowAutoReconnect=${BleConnectionManager.allowAutoReconnect}",
                        )
                    }
                    else -> {
                        // For example, an alignment launched at t=10,000 ms blocks the next one
                        // until t=13,000; a tick at 11,500 logs cooldownLeftMs=1500 instead.
                        val now = System.currentTimeMillis()
                        val cooldownMs = POLLING_ROUND_COOLDOWN_MS
                        if (now - lastBleAlignAttemptAt >= cooldownMs) {
                            lastBleAlignAttemptAt = now
                            BluetoothAdapter.getDefaultAdapter()?.let { adapter ->
                                Timber.tag(TAG).d("🔄 主循环冷却对齐 BLE（经典在线且未连接）")
                                ioScope.launch {
                                    ensureBleMatchesClassic(adapter, ctx)
                                }
                            }
                        } else {
                            val left = cooldownMs - (now - lastBleAlignAttemptAt)
                            flapAlignSkip(
                                ctx,
                                "cooldown",
                                "classicBtUp=true gattUp=false cooldownLeftMs=$left allowAutoReconnect=${BleConnectionManager.allowAutoReconnect}",
                            )
                        }
                    }
                }
            } else {
                // With classic down, leftover GATT state is only logged here; the teardown itself
                // happens in handleBluetoothStateChange or an alignment pass.
                val gattUp = BleConnectionManager.isConnected()
                if (!gattUp && (cacheIsConnected || gattConnected ||
                        BleConnectionManager.getConnectedDeviceAddress() != null)
                ) {
                    flapAlignSkip(
                        ctx,
                        "classic_down",
                        "gattResidue=true cacheIsConnected=$cacheIsConnected gattConnected=$gattConnected " +
                            "allowAutoReconnect=${BleConnectionManager.allowAutoReconnect}",
                    )
                }
            }

            // Reschedules only while running, so a stop() during the tick ends the loop.
            if (running.get()) handler.postDelayed(this, 1000)
        }
    }

    private const val FLAP_DIAG_TAG = "BleFlapDiag"

    /** logcat/bridge 落盘：BLE 掉链诊断（logcat: tag BleFlapDiag） */
    internal fun flapDiag(context: Context?, msg: String) {
        // Always logs to logcat; the daily file is written only when some context is reachable.
        Timber.tag(FLAP_DIAG_TAG).i(msg)
        val ctx = context ?: ctxRef?.get() ?: persistAppContext ?: return
        BridgeDailyLog.append(ctx, "I", FLAP_DIAG_TAG, msg)
    }

    /** ALIGN_SKIP 日志去重（同类跳过 ≥3s 才写一条，避免一秒一条灌盘） */
    private fun flapAlignSkip(context: Context?, why: String, detail: String) {
        // Writes when the reason differs from the last one or 3 s have passed: "cooldown" at 0 s
        // is written, "cooldown" at 1 s is dropped, "polling" at 1.5 s is written, and "cooldown"
        // at 2 s is written again.
        val now = System.currentTimeMillis()
        if (why != lastAlignSkipWhy || now - lastAlignSkipLogAt >= ALIGN_SKIP_LOG_MIN_INTERVAL_MS) {
            lastAlignSkipWhy = why
            lastAlignSkipLogAt = now
            flapDiag(context, "ALIGN_SKIP why=$why $detail")
        }
    }

    /**
     * Records the teardown time in the gate and drops any pending GATT-down alignment, so that
     * alignment cannot fire on its old schedule.
     */
    internal fun markGattTeardownCooldown(reason: String) {
        reconnectGate.recordTeardown(SystemClock.elapsedRealtime())
        cancelGattDownAlign()
        val appCtx = ctxRef?.get() ?: persistAppContext
        flapDiag(
            appCtx,
            "GATT_TEARDOWN_COOLDOWN reason=$reason cooldownMs=${reconnectGate.teardownCooldownMs}",
        )
    }

    /**
     * Thin pass-throughs that let the connection code consult and feed the shared reconnectGate.
     */
    internal fun onSilentGattTimeout(): BleReconnectGate.SilentTimeoutDecision =
        reconnectGate.onSilentGattTimeout()

    internal fun onGattNotifyReceived() {
        reconnectGate.onNotifyReceived()
    }

    internal fun silentGattTimeoutMs(): Long = reconnectGate.silentGattTimeoutMs

    /**
     * Removes the pending scan timeout, so it cannot report a failure for a round that has already
     * ended.
     */
    internal fun cancelScanTimeout() {
        currentConnectionTimeoutTask?.let { connectionTimeoutHandler.removeCallbacks(it) }
        currentConnectionTimeoutTask = null
    }

    /** 轮询 GATT 连上后取消看门狗并清理扫描任务 */
    private fun handlePollingGattConnected(address: String) {
        // The watchdog and the scan timeout are cancelled before success handling, so neither can
        // fall back to a scan or report a failure once the link is up.
        cancelDirectConnectWatchdog()
        cancelScanTimeout()
        SimpleBleScanner.stopScan()
        onDeviceConnectionSuccess(address)
    }

    private fun cancelDirectConnectWatchdog() {
        directConnectCheckRunnable?.let { connectionTimeoutHandler.removeCallbacks(it) }
        directConnectCheckRunnable = null
    }

    /**
     * 仅停止连接轮询；不改 [gattConnected]、不断开当前 GATT。
     */
    private fun cancelConnectionPolling() {
        // Returns at once when no round is active, so callers can invoke it freely.
        if (!isPollingConnection) return
        Timber.tag(TAG).i("🛑 取消轮询连接")
        isPollingConnection = false
        consecutiveFailures = 0
        cancelScanTimeout()
        cancelDirectConnectWatchdog()
        SimpleBleScanner.stopScan()
        SimpleBleScanner.resetState()
        deviceQueue.clear()
        currentDeviceIndex = 0
    }

    /** 探测经典蓝牙连接。权限不足时返回 null（无法判定），其余情况返回 true/false。*/
    private fun probeClassicBluetoothConnected(context: Context): Boolean? {
        // Reads profile states synchronously but answers with the cached recheck result,
        // refreshing it in the background, so a newly connected device is reported on a later
        // tick. With all three profiles down it returns false at once and clears the cache.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.tag(TAG).d("BLUETOOTH_CONNECT 未授予，跳过经典状态判定")
            return null
        }
        val headsetState =
            adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        val headsetConnected = headsetState == BluetoothProfile.STATE_CONNECTED
        val a2dpState =
            adapter.getProfileConnectionState(BluetoothProfile.A2DP)
        val a2dpConnected = a2dpState == BluetoothProfile.STATE_CONNECTED
        val hdpState =
            adapter.getProfileConnectionState(BluetoothProfile.HEALTH)
        val hdpConnected = hdpState == BluetoothProfile.STATE_CONNECTED
        if (!headsetConnected && !a2dpConnected && !hdpConnected) {
            val prevCache = rennorioClassicConnectedCached
            Timber.tag(FLAP_DIAG_TAG).i(
                "PROBE_ALL_DOWN headset=$headsetConnected a2dp=$a2dpConnected health=$hdpConnected " +
                    "prevCache=$prevCache",
            )
            rennorioClassicConnectedCached = false
            return rennorioClassicConnectedCached
        }
        // Each tick with a classic profile up launches one recheck; its result lands in
        // rennorioClassicConnectedCached for the next tick and for the classic-down hold.
        ioScope.launch { handleConnectedDevicesAsync(adapter, context) }
        return rennorioClassicConnectedCached
    }

    internal fun startSingleDeviceConnect(mac: String, context: Context) {
        // Connects only while classic is up; a link already on the target (compared by normalized
        // MAC) or a round already in progress ends the call without changes.
        if (!classicBtUp) {
            Timber.tag(TAG).d("⛔ 经典蓝牙未连接")
            return
        }
        val current = BleConnectionManager.getConnectedDeviceAddress()
        if (current != null && sameMac(current, mac)) {
            Timber.tag(TAG).d("✅ BLE 已连接目标 $mac")
            return
        }
        if (isPollingConnection) {
            Timber.tag(TAG).d("🔒 正在连接")
            return
        }
        // The manager's own reconnect is cancelled so only this round drives the link, and the
        // round state is reset before the first attempt.
        BleConnectionManager.cancelReconnect()
        deviceQueue.clear()
        deviceQueue.add(mac)
        currentDeviceIndex = 0
        consecutiveFailures = 0
        isPollingConnection = true
        Timber.tag(TAG).i("🔄 开始连接：primary=$mac")
        connectNextDevice(context)
    }

    private fun connectNextDevice(context: Context) {
        if (!isPollingConnection) return
        // Reached when the index has run past the queue; ends the round and clears the connecting
        // flags.
        if (currentDeviceIndex >= deviceQueue.size) {
            Timber.tag(TAG).e("❌ 全部连接失败：$deviceQueue")
            lastPollingRoundEndTime = System.currentTimeMillis()
            isPollingConnection = false
            bleConnecting = false
            consecutiveFailures = 0
            return
        }

        val targetAddress = deviceQueue[currentDeviceIndex]
        Timber.tag(TAG).i("🚀 尝试连接 [${currentDeviceIndex + 1}/${deviceQueue.size}]：$targetAddress")

        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Adapter loss ends the round by clearing only the polling flag; bleConnecting and the
        // failure counter keep their values.
        if (adapter == null) {
            Timber.tag(TAG).e("❌ BluetoothAdapter 为 null，停止连接")
            isPollingConnection = false
            return
        }
        if (!adapter.isEnabled) {
            Timber.tag(TAG).w("❌ 蓝牙适配器未启用，停止连接")
            isPollingConnection = false
            return
        }

        tryDirectConnect(context, targetAddress)
    }

    /**
     * 直连优先：调用 connect(address)，2.5s 内未 connected 转 ScanFilter 扫描。
     */
    private fun tryDirectConnect(context: Context, targetAddress: String) {
        cancelDirectConnectWatchdog()
        Timber.tag(TAG).i("🔗 直连尝试：$targetAddress（2500ms 内未连上则 ScanFilter 扫描）")

        // 调用 connect 前先置连接中状态
        onGattConnecting()
        // onGattConnecting, just above, marks the link as connecting and drops any pending
        // GATT-down alignment before the connect call.
        BleConnectionManager.connect(targetAddress)

        // If the link is not up after 2,500 ms and the round is still active, the address is
        // retried through a filtered scan; a success in between turns the watchdog into a no-op.
        directConnectCheckRunnable = Runnable {
            directConnectCheckRunnable = null
            if (isPollingConnection && !BleConnectionManager.isConnected()) {
                Timber.tag(TAG).i("⏱️ 直连超时，退回到 ScanFilter 扫描：$targetAddress")
                tryScanThenConnect(context, targetAddress)
            }
        }
        connectionTimeoutHandler.postDelayed(directConnectCheckRunnable!!, DIRECT_CONNECT_TIMEOUT_MS)
    }

    /**
     * Fallback：ScanFilter 扫描到该 MAC 后再 connect。
     */
    private fun tryScanThenConnect(context: Context, targetAddress: String) {
        cancelDirectConnectWatchdog()

        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Without a scanner the attempt counts as failed at once.
        if (adapter == null || adapter.bluetoothLeScanner == null) {
            Timber.tag(TAG).w("⚠️ 无法扫描，跳过并试 fallback")
            onDeviceConnectionFailed(context)
            return
        }

        cancelScanTimeout()
        // The scan and the connect it triggers share one 4,500 ms budget; when it runs out with no
        // link, the attempt fails and the retry logic takes over.
        currentConnectionTimeoutTask = Runnable {
            if (isPollingConnection && !BleConnectionManager.isConnected()) {
                Timber.tag(TAG).w("⏱️ $targetAddress 扫描连接超时（${SCAN_CONNECT_TIMEOUT_MS}ms）")
                onDeviceConnectionFailed(context)
            }
        }
        connectionTimeoutHandler.postDelayed(currentConnectionTimeoutTask!!, SCAN_CONNECT_TIMEOUT_MS)

        // A hit only issues a connect; success is handled in handlePollingGattConnected, not here.
        SimpleBleScanner.startScanForAddress(context, targetAddress, object : SimpleBleScanner.Listener {
            override fun onTargetFound(address: String) {
                if (!isPollingConnection) return
                Timber.tag(TAG).d("🎯 扫描命中：${address}，发起连接")
                BleConnectionManager.connect(address)
            }

            // A scan error fails the attempt at once instead of waiting for the timeout.
            override fun onScanFailed(errorCode: Int) {
                cancelScanTimeout()
                onDeviceConnectionFailed(context)
            }
        })
    }

    /**
     * Notifies the app, cancels both watchdogs, ends the round and marks the cache connected, all
     * only when a context is available.
     */
    private fun onDeviceConnectionSuccess(address: String) {
        Timber.tag(TAG).i("✅ 连接成功：$address")
        AlignDiag.bind(
            "event=pair_success source=bridge mac=$address outcome=ok",
        )
        consecutiveFailures = 0
        // Zeroing it lets the main loop align again right away if this link drops.
        lastBleAlignAttemptAt = 0L

        ctxRef?.get()?.let { context ->
            val intent = Intent(ACTION_BLE_DEVICE_CONNECTED)
                .setPackage(context.packageName)
                .putExtra(EXTRA_BLE_DEVICE_ADDRESS, address)
            context.sendBroadcast(intent)

            cancelDirectConnectWatchdog()
            cancelScanTimeout()
            isPollingConnection = false
            bleConnecting = false
            hasStartedScan = false

            deviceQueue.clear()
            currentDeviceIndex = 0

            cacheIsConnected = true
            cacheMac = address
            snapshotDirty = true
            scheduleCoalescedSnapshot(context)
        }
    }

    internal fun onDeviceConnectionFailed(context: Context) {
        // Guards against a timeout arriving after the queue was emptied by a success or a reset.
        if (currentDeviceIndex >= deviceQueue.size) {
            Timber.tag(TAG).w("❌ 设备索引越界，停止轮询")
            isPollingConnection = false
            consecutiveFailures = 0
            return
        }

        Timber.tag(TAG).w("❌ 连接失败：${deviceQueue[currentDeviceIndex]}")
        cancelScanTimeout()
        cancelDirectConnectWatchdog()
        SimpleBleScanner.stopScan()
        SimpleBleScanner.resetState()

        // An unusable adapter or scanner jumps the count to 3, so the long delay is used.
        consecutiveFailures++

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled || adapter.bluetoothLeScanner == null) {
            Timber.tag(TAG).w("⚠️ BLE 状态异常，增加等待时间")
            consecutiveFailures = MAX_CONSECUTIVE_FAILURES
        }

        // With one increment per failure, failures 1–2 wait 1,100 ms, failures 3–5 wait 3,300 ms,
        // and the 6th ends the round and logs a pair failure.
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES * 2) {
            val addr = deviceQueue.getOrNull(currentDeviceIndex) ?: "-"
            Timber.tag(TAG).e("❌ $addr 连接失败次数过多，本轮结束")
            AlignDiag.bind("event=pair_fail source=bridge mac=$addr outcome=fail reason=too_many_failures")
            lastPollingRoundEndTime = System.currentTimeMillis()
            isPollingConnection = false
            bleConnecting = false
            consecutiveFailures = 0
            return
        }

        val delayMs = if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
            Timber.tag(TAG).w("⚠️ 连续失败 $consecutiveFailures 次，使用长延迟（${DEVICE_RETRY_DELAY_MS * 3}ms）")
            (DEVICE_RETRY_DELAY_MS + 300L) * 3
        } else {
            DEVICE_RETRY_DELAY_MS + 300L
        }

        // The retry is dropped if the round was cancelled or succeeded during the delay.
        handler.postDelayed({
            if (isPollingConnection) {
                connectNextDevice(context)
            }
        }, delayMs)
    }

    // ---------- 经典蓝牙对齐 ----------
    /** 在主线程通过 HEADSET / A2DP profile 代理收集当前已连接的经典设备。 */
    private suspend fun getCurrentlyConnectedClassicDevices(
        adapter: BluetoothAdapter,
        context: Context,
    ): Set<BluetoothDevice> = withContext(Dispatchers.Main) {
        // Switches to Main for the proxy calls; the HEADSET and A2DP profiles are queried one
        // after the other and their devices merged into a set, so a device on both appears once.
        val result = mutableSetOf<BluetoothDevice>()
        for (profile in intArrayOf(BluetoothProfile.HEADSET, BluetoothProfile.A2DP)) {
            // Suspends until the proxy connects or disconnects; each proxy is closed right after
            // its device list is read, and a rejected request resumes at once with an empty list
            // instead of waiting for a callback.
            val devices = suspendCancellableCoroutine<List<BluetoothDevice>> { cont ->
                val requested = adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(p: Int, proxy: BluetoothProfile) {
                        val list = try { proxy.connectedDevices } catch (_: Throwable) { emptyList() }
                        try { adapter.closeProfileProxy(p, proxy) } catch (_: Throwable) {}
                        // The isActive check prevents resuming twice or after cancellation.
                        if (cont.isActive) cont.resume(list)
                    }

                    override fun onServiceDisconnected(p: Int) {
                        if (cont.isActive) cont.resume(emptyList())
                    }
                }, profile)
                if (!requested && cont.isActive) cont.resume(emptyList())
            }
            result.addAll(devices)
        }
        result
    }

    /** 设备名为空时回退到已配对列表中的名称 */
    private fun resolveClassicDeviceName(device: BluetoothDevice, bondedNameByMac: Map<String, String>): String? {
        // Blank names count as missing; the fallback looks up the bonded name by normalized MAC,
        // and an address that cannot be normalized yields null.
        val name = device.name?.takeIf { it.isNotBlank() }
        if (name != null) return name
        val mac = MacAddressUtils.normalize(device.address) ?: return null
        return bondedNameByMac[mac]
    }

    /**
     * 在 IO 上复核当前经典连接中是否仍有 Rennorio 设备，更新 [rennorioClassicConnectedCached]。
     */
    internal suspend fun handleConnectedDevicesAsync(adapter: BluetoothAdapter, context: Context) {
        // Any failure while listing devices leaves the cached flag untouched.
        withContext(Dispatchers.IO) {
            val connected = try {
                getCurrentlyConnectedClassicDevices(adapter, context)
            } catch (e: Throwable) {
                Timber.tag(TAG).w("❌ 获取当前经典连接设备失败: ${e.message}")
                return@withContext
            }
            // A device counts when its reported name passes the name check; unlike
            // ensureBleMatchesClassic, no bonded-name fallback is used here.
            rennorioClassicConnectedCached = connected.any { BleMacResolver.isRennorioName(it.name) }
        }
    }

    /**
     * 以经典连接为准对齐 BLE：
     * - 无 Rennorio primary：有残留状态则走经典断开路径 teardown，否则跳过；
     * - 经典尚未上报：先置 classic up 再重新同步；
     * - BLE 已连其它设备：断开并在冷却后重新同步；
     * - BLE 未连：连接 primary。
     */
    internal suspend fun ensureBleMatchesClassic(adapter: BluetoothAdapter, context: Context) {
        // Collects bonded names, bonded target MACs, the target devices currently connected over
        // HEADSET/A2DP, and the current or last primary, then lets BleMacResolver choose the
        // primary. The outcome selects teardown, classic-up, no-op, switch or connect.
        val bondedDevices = adapter.bondedDevices ?: emptySet<BluetoothDevice>()
        val bondedNames = bondedDevices
            .mapNotNull { d ->
                val mac = MacAddressUtils.normalize(d.address) ?: return@mapNotNull null
                val name = d.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                mac to name
            }
            .toMap()

        val bondedRennorioMacs = bondedDevices
            .filter { BleMacResolver.isRennorioName(it.name) }
            .map { it.address }

        // On failure the pass carries on as if no classic devices were connected.
        val connectedDevices = try {
            getCurrentlyConnectedClassicDevices(adapter, context)
        } catch (e: Throwable) {
            Timber.tag(TAG).w("❌ 获取当前经典连接设备失败: ${e.message}")
            emptySet()
        }
        val connectedRennorioMacs = connectedDevices
            .mapNotNull { device ->
                val name = resolveClassicDeviceName(device, bondedNames)
                if (BleMacResolver.isRennorioName(name)) MacAddressUtils.normalize(device.address) else null
            }
            .toSet()

        val current = BleConnectionManager.getConnectedDeviceAddress()
        // The live BLE address takes precedence over the remembered one as a hint to the resolver.
        val cachedPrimary = current ?: lastKnownPrimaryMac
        val primary = BleMacResolver.resolvePrimaryMac(
            bondedRennorioMacs,
            connectedRennorioMacs,
            cachedPrimary,
        )

        // Written on every pass, null included; the reconnect guard set in start() reads the
        // primary, and the classic-down hold reads the cached flag.
        lastKnownPrimaryMac = primary
        rennorioClassicConnectedCached = primary != null

        if (primary == null) {
            // Teardown happens only when something still looks connected; otherwise the pass just
            // logs and skips.
            val needsClassicTeardown = classicBtUp || cacheIsConnected || gattConnected ||
                BleConnectionManager.isConnected() || BleConnectionManager.getConnectedDeviceAddress() != null

            val connectedSummary = connectedDevices.joinToString(";") { d ->
                "${d.address}/${resolveClassicDeviceName(d, bondedNames) ?: "?"}"
            }.ifBlank { "(none)" }

            if (needsClassicTeardown) {
                Timber.tag(TAG).i("🔔 Rennorio 经典已全断，走经典断开路径重置 BLE")
                BridgeDailyLog.append(
                    context, "I", TAG,
                    "Rennorio 经典已全断，走经典断开路径重置 BLE",
                )
                flapDiag(
                    context,
                    "RENNORIO_CLASSIC_GONE connectedSummary=[$connectedSummary] " +
                        "gattWasUp=${gattConnected || BleConnectionManager.isConnected()} " +
                        "classicBtUp=$classicBtUp action=teardown",
                )
                flapDiag(context, "BLE_ALIGN primary=null currentBle=$current action=teardown")
                // The state change and lastState go through Main, where the loop reads them.
                withContext(Dispatchers.Main) {
                    handleBluetoothStateChange(false, context)
                    lastState = false
                }
            } else {
                Timber.tag(TAG).d("⏸️ 经典在线无 Rennorio 名称设备，跳过 BLE")
                BridgeDailyLog.append(
                    context, "D", TAG,
                    "经典在线无 Rennorio 名称设备，跳过 BLE connected=[$connectedSummary]",
                )
                flapDiag(
                    context,
                    "BLE_ALIGN primary=null currentBle=$current " +
                        "action=skip why=no_rennorio_name connectedSummary=[$connectedSummary]",
                )
            }
            return
        }

        // If classic has not been reported up yet, the classic-up path runs first; it calls
        // requestBleSync itself, so this pass stops and a fresh pass does the connecting.
        if (!classicBtUp) {
            flapDiag(
                context,
                "BLE_ALIGN primary=$primary currentBle=$current action=classic_up_then_resync",
            )
            withContext(Dispatchers.Main) {
                handleBluetoothStateChange(true, context)
                lastState = true
            }
            return
        }

        // Already linked to the chosen primary, so there is nothing to do.
        if (current != null && sameMac(current, primary)) {
            return
        }

        if (current != null) {
            Timber.tag(TAG).i("🔄 经典已切换，BLE 从 $current 同步到 $primary")
            BridgeDailyLog.append(
                context, "I", TAG,
                "经典已切换，BLE 从 $current 同步到 $primary",
            )
            flapDiag(context, "CLASSIC_PRIMARY_SWITCH from=$current to=$primary")
            flapDiag(
                context,
                "BLE_ALIGN primary=$primary currentBle=$current action=switch",
            )
            // A switch ends the old link in order: no manager reconnect, no polling round,
            // cooldown recorded, disconnect, then a retry scheduled after the teardown cooldown to
            // connect the new primary.
            withContext(Dispatchers.Main) {
                BleConnectionManager.cancelReconnect()
                cancelConnectionPolling()
                markGattTeardownCooldown("classic-primary-switch")
                BleConnectionManager.disconnect()
                scheduleConnectGateRetry(context, reconnectGate.teardownCooldownMs, "classic-primary-switch")
            }
            return
        }

        withContext(Dispatchers.Main) {
            // Checked on Main; while the gate still blocks, a retry is scheduled for the remaining
            // time instead of connecting now.
            val remainingMs = reconnectGate.checkConnectAllowed(SystemClock.elapsedRealtime()).remainingMs
            if (remainingMs > 0L) {
                flapDiag(
                    context,
                    "BLE_ALIGN primary=$primary currentBle=$current action=wait_gate remainingMs=$remainingMs",
                )
                scheduleConnectGateRetry(context, remainingMs, "align-connect")
            } else {
                flapDiag(context, "BLE_ALIGN primary=$primary currentBle=$current action=connect")
                startSingleDeviceConnect(primary, context)
            }
        }
    }

    // ---------- 经典状态变化 ----------
    internal fun handleBluetoothStateChange(connected: Boolean, context: Context) {
        // Up: set the flag, tell the gate, allow auto-reconnect and ask for an alignment. Down:
        // either keep the flag when the recheck still sees the target device with the adapter on,
        // or tear BLE down completely. Either way the resulting flag is broadcast.
        if (connected) {
            classicBtUp = true
            reconnectGate.onClassicUp()
            Timber.tag(TAG).i("🔔 经典蓝牙已连接")
            BridgeDailyLog.append(context, "I", TAG, "经典蓝牙已连接 (classic-up)")
            BleConnectionManager.updateAllowAutoReconnect(true)
            flapDiag(
                context,
                "CLASSIC_UP allowAutoReconnect=true gattUp=${gattConnected || BleConnectionManager.isConnected()}",
            )
            requestBleSync(context, "classic-up")
        } else {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val adapterOff = adapter == null || !adapter.isEnabled
            // Rides out transient down signals while the recheck still sees the device; with the
            // adapter off the hold never applies.
            if (!adapterOff && rennorioClassicConnectedCached) {
                Timber.tag(TAG).w("⏳ classic down 信号但 Rennorio 经典复查仍在线，保持 classicBtUp")
                BridgeDailyLog.append(
                    context, "W", TAG,
                    "classic down 信号但 Rennorio 经典复查仍在线，保持 classicBtUp",
                )
                flapDiag(
                    context,
                    "CLASSIC_DOWN_HELD rennorioStillCached=true " +
                        "gattWasUp=${gattConnected || BleConnectionManager.isConnected()}",
                )
                classicBtUp = true
            } else {
                flapDiag(
                    context,
                    "CLASSIC_DOWN adapterOff=$adapterOff cacheBeforeGuard=$rennorioClassicConnectedCached " +
                        "gattWasUp=${gattConnected || BleConnectionManager.isConnected()} allowAutoReconnect→false",
                )
                if (adapterOff) {
                    Timber.tag(TAG).i("🔔 蓝牙适配器已关闭或不可用，强制重置 BLE")
                    BridgeDailyLog.append(context, "I", TAG, "蓝牙适配器已关闭或不可用，强制重置 BLE")
                } else {
                    Timber.tag(TAG).i("🔔 经典蓝牙已断开，重置 BLE")
                    BridgeDailyLog.append(context, "I", TAG, "经典蓝牙已断开，重置 BLE (classic-down)")
                }
                // Forgetting the primary makes the reconnect guard refuse inbound links until a
                // new alignment resolves one.
                classicBtUp = false
                rennorioClassicConnectedCached = false
                lastKnownPrimaryMac = null
                cancelConnectGateRetry()
                // The cooldown is recorded before the disconnect, so later alignments wait for it.
                markGattTeardownCooldown(if (adapterOff) "adapter-off" else "classic-down")
                BleConnectionManager.updateAllowAutoReconnect(false)
                BleConnectionManager.disconnect()
                resetBleConnecting()
                // Local flags and the cache are cleared here directly, and the new state goes out
                // through the coalescer.
                gattConnected = false
                servicesReady = false
                cacheIsConnected = false
                clearDeviceDetailCache()
                snapshotDirty = true
                scheduleCoalescedSnapshot(context)
            }
        }
        // Broadcast on every call, including the held case, where it reports true.
        try {
            val intent = Intent(ACTION_CLASSIC_BT_STATE_CHANGED)
                .putExtra(EXTRA_CLASSIC_BT_CONNECTED, classicBtUp)
                .setPackage(context.packageName)
            context.sendBroadcast(intent)
        } catch (e: Throwable) {
            Timber.tag(TAG).w("❌ 发送经典蓝牙广播失败：$e")
        }
    }

    // ---------- RSSI ----------
    /** 读取 RSSI 并交给低 RSSI 判定 */
    private fun monitorBleRssi(context: Context) {
        // Asynchronous: the value arrives in the callback and is judged there.
        BleConnectionManager.readRemoteRssi { rssiVal ->
            handleRssiValue(rssiVal.toInt(), context)
        }
    }

    private fun handleRssiValue(rssi: Int, context: Context) {
        // Preferences are re-read before every sample; with alerts off the window is emptied so
        // stale samples cannot combine with new ones later.
        refreshSettingsFromSpIfPossible()
        if (!isAlertEnabled()) {
            Timber.tag(TAG).d(
                "🚫 [LossAlert] enabled=false, skip trigger. rssi=$rssi lastAlertTime=$lastAlertTime intervalMs=${getAlertIntervalMs()}",
            )
            if (rssiWindow.isNotEmpty()) rssiWindow.clear()
            return
        }
        val threshold = rssiThreshold()
        Timber.tag("RSSISync").d("rssi值重置为: $threshold")
        // Samples at or below the threshold enter the window, the oldest dropping out once five
        // are held; a single sample above the threshold empties it.
        if (rssi <= threshold) {
            if (rssiWindow.size >= REQUIRED_CONSECUTIVE) rssiWindow.removeFirst()
            rssiWindow.addLast(rssi)
            Timber.tag(TAG).d(
                "📉 低 RSSI 命中 [${rssiWindow.size}/$REQUIRED_CONSECUTIVE] ($rssi dBm) | 窗口内容: $rssiWindow",
            )
            // The drop is the window's first value minus its last. With threshold -75, samples
            // -76,-77,-78,-79,-80 give 4 dB and proceed; -76,-76,-77,-77,-78 give 2 dB and wait,
            // and a following -79 slides the window to -76…-79 for 3 dB.
            if (rssiWindow.size >= REQUIRED_CONSECUTIVE) {
                // 窗口内总降幅需 ≥3 dB
                val drop = rssiWindow.first() - rssiWindow.last()
                if (drop < 3) {
                    Timber.tag(TAG).d("⚠️ 总降幅不足 $drop dB (<3)，等待更多数据")
                    return
                }
                val now = System.currentTimeMillis()
                // Skips in order: interval not yet passed, alert already in flight, phone not flat
                // and still, then a lost race on the gate. The window is kept on these skips, so
                // the next low sample rechecks.
                if (lastAlertTime > 0L && now - lastAlertTime < getAlertIntervalMs()) {
                    logLossAlignSkip(context, "throttle", rssi, threshold)
                    return
                }
                if (alertInFlight.get()) {
                    logLossAlignSkip(context, "in_flight", rssi, threshold)
                    return
                }
                if (!PhoneFlatStillMonitor.isFlatStill()) {
                    logLossAlignSkip(context, "not_flat_still", rssi, threshold)
                    return
                }
                // compareAndSet closes the gate atomically; whatever ends the alert must reopen
                // it: a successful play, any failure path, disabling or a reset.
                if (!alertInFlight.compareAndSet(false, true)) {
                    logLossAlignSkip(context, "concurrent", rssi, threshold)
                    return
                }
                Timber.tag(TAG).i("🚨 [LossAlert] 触发告警（计时将在音频成功后开始）rssi=$rssi")
                triggerRssiAlert(rssi, context)
                // The window is emptied after triggering, so another alert needs five fresh
                // samples even once the interval allows it.
                rssiWindow.clear()
            }
        } else if (rssiWindow.isNotEmpty()) {
            Timber.tag(TAG).d("✅ RSSI 恢复 ($rssi dBm) — 清空窗口")
            rssiWindow.clear()
        }
    }

    private fun resetRssiState() {
        rssiWindow.clear()
    }

    private fun rssiThreshold(): Int = currentRssiThreshold

    private fun triggerRssiAlert(rssi: Int, context: Context) {
        // Re-reads the settings and rechecks enabled and flat-still, since either may have
        // changed; each failed check reopens the in-flight gate.
        refreshSettingsFromSpIfPossible()
        val threshold = rssiThreshold()
        if (!isAlertEnabled()) {
            logLossAlignSkip(context, "disabled_at_trigger", rssi, threshold)
            alertInFlight.set(false)
            return
        }
        if (!PhoneFlatStillMonitor.isFlatStill()) {
            logLossAlignSkip(context, "not_flat_still_at_trigger", rssi, threshold)
            alertInFlight.set(false)
            return
        }
        val sensors = PhoneFlatStillMonitor.snapshotFields()
        val msg = "event=trigger rssi=$rssi threshold=$threshold flatStill=true $sensors intervalMs=${getAlertIntervalMs()}"
        AlignDiag.loss(msg)
        broadcastLossAlignEvent(context, "trigger", msg, rssi, threshold, true, sensors, null)
        Timber.tag(TAG).i("🚨 triggerRssiAlert() 触发告警（flat-still OK，等待 WAV 成功后计时）")
        // Audio, dialog and notification run in that order; the dialog and the notification do not
        // depend on whether audio played.
        playWavReminder()
        showLossAlertDialogIfPossible("You Left Your Phone Behind")
        sendLossAlertNotification(context)
    }

    private fun logLossAlignSkip(context: Context, reason: String, rssi: Int, threshold: Int) {
        val sensors = PhoneFlatStillMonitor.snapshotFields()
        val msg = "event=skip reason=$reason rssi=$rssi threshold=$threshold " +
            "flatStill=${PhoneFlatStillMonitor.isFlatStill()} $sensors intervalMs=${getAlertIntervalMs()}"
        AlignDiag.loss(msg)
        // Only these skip reasons are broadcast to listeners; throttle, in_flight and concurrent
        // skips are only logged.
        when (reason) {
            "disabled_at_trigger", "not_flat_still", "not_flat_still_at_trigger" ->
                broadcastLossAlignEvent(
                    context, "skip", msg, rssi, threshold,
                    PhoneFlatStillMonitor.isFlatStill(), sensors, reason,
                )
        }
        Timber.tag(TAG).i("🚫 [LossAlert] $msg")
    }

    private fun broadcastLossAlignEvent(
        context: Context,
        event: String,
        msg: String,
        rssi: Int,
        threshold: Int,
        flatStill: Boolean,
        sensors: String,
        reason: String?,
    ) {
        // A failure to send is logged and swallowed, so it cannot interrupt the alert path.
        runCatching {
            val intent = Intent(ACTION_LOSS_ALIGN_EVENT)
                .setPackage(context.packageName)
                .putExtra(EXTRA_LOSS_ALIGN_EVENT, event)
                .putExtra(EXTRA_LOSS_ALIGN_MSG, msg)
                .putExtra(EXTRA_LOSS_ALIGN_RSSI, rssi)
                .putExtra(EXTRA_LOSS_ALIGN_THRESHOLD, threshold)
                .putExtra(EXTRA_LOSS_ALIGN_FLAT_STILL, flatStill)
                .putExtra(EXTRA_LOSS_ALIGN_SENSORS, sensors)
            if (reason != null) intent.putExtra(EXTRA_LOSS_ALIGN_REASON, reason)
            context.sendBroadcast(intent)
        }.onFailure { e ->
            Timber.tag(TAG).w(e, "broadcast LOSS_ALIGN failed")
        }
    }

    // ---------- 提醒音频 ----------
    private fun requestAudioFocusIfNeeded(): Boolean {
        // Asks for transient focus with voice-communication attributes; the request is stored even
        // when denied, and playback goes ahead either way.
        val am = getAudioManager() ?: return false
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener { }
            .build()
        focusRequest = request
        return am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonAudioFocusIfHeld() {
        // Abandons the stored request, if any, and forgets it.
        val am = getAudioManager() ?: return
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    /**
     * The listeners are detached and the fields cleared before release, so neither listener can
     * restore a second time; the restore runs here only when playback was marked active.
     */
    private fun stopReminderPlayer() {
        val player = reminderPlayer
        reminderPlayer = null
        val wasActive = reminderPlaybackActive
        val scoStarted = reminderScoStarted
        reminderPlaybackActive = false
        reminderScoStarted = false
        if (player != null) {
            try { player.setOnCompletionListener(null) } catch (_: Throwable) {}
            try { player.setOnErrorListener(null) } catch (_: Throwable) {}
            try { if (player.isPlaying) player.stop() } catch (_: Throwable) {}
            try { player.release() } catch (_: Throwable) {}
        }
        if (wasActive) restoreAfterSpeak(scoStarted)
    }

    private fun releaseReminderPlayer() {
        stopReminderPlayer()
        Timber.tag(TAG).d("🔇 Reminder player 已释放")
    }

    /** 仅经由眼镜输出（A2DP 或 SCO）播放提醒 WAV；无眼镜输出则跳过 */
    private fun playWavReminder() {
        // Plays only over a Bluetooth output: A2DP first, else SCO when the headset profile is up
        // and SCO can start; with neither, or when the player cannot be bound to such an output,
        // nothing plays. Each early exit reopens the in-flight gate so a later sample can try
        // again.
        Timber.tag(TAG).d("🔊 playWavReminder() 开始")
        if (!isAlertEnabled()) {
            Timber.tag(TAG).w("⚠️ 提醒音频播放被跳过：告警功能未启用")
            alertInFlight.set(false)
            return
        }
        val appCtx = persistAppContext ?: ctxRef?.get()
        if (appCtx == null) {
            Timber.tag(TAG).e("❌ Context 不可用，无法播放提醒音频")
            alertInFlight.set(false)
            return
        }
        val am = getAudioManager()
        if (am == null) {
            Timber.tag(TAG).e("❌ AudioManager 为 null，无法播放音频")
            alertInFlight.set(false)
            return
        }
        val resId = R.raw.you_left_phone_behind
        if (resId == 0) {
            Timber.tag(TAG).e("❌ ble-bridge R.raw.you_left_phone_behind 未找到，放弃播放")
            alertInFlight.set(false)
            return
        }
        // Any previous reminder is stopped first, so its restore runs before the new state is
        // saved.
        stopReminderPlayer()
        val focusGranted = requestAudioFocusIfNeeded()
        Timber.tag(TAG).d("🎧 audio focus granted=$focusGranted")
        if (!focusGranted) {
            Timber.tag(TAG).w("⚠️ 音频焦点获取失败，但继续尝试播放")
        }

        var scoStarted = false
        // The TTS hold is taken before routing, and every later exit goes through
        // restoreAfterSpeak, which releases it.
        BridgeStewardHelper.acquireLossAlertTts()
        reminderPlaybackActive = true
        val attributes: AudioAttributes? = try {
            // The previous mode and speaker state are saved before being changed, so
            // restoreAfterSpeak can put them back.
            savedMode = am.mode
            savedSpeakerOn = am.isSpeakerphoneOn
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
            val a2dpConnected = isA2dpConnected()
            val headsetConnected = isHeadsetConnected()
            Timber.tag(TAG).d(
                "🎧 route probe: A2DP=$a2dpConnected, HFP/HEADSET=$headsetConnected, scoAvail=${am.isBluetoothScoAvailableOffCall}",
            )
            if (a2dpConnected) {
                Timber.tag(TAG).d("🎼 使用 USAGE_MEDIA，经由 A2DP 播放")
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            } else if (headsetConnected && am.isBluetoothScoAvailableOffCall && BridgeScoHelper.canStart()) {
                // startBlocking waits for SCO; even when it fails, the player is set up with
                // voice-communication attributes, and the binding step later decides whether a
                // Bluetooth output exists.
                scoStarted = BridgeScoHelper.startBlocking(appCtx)
                if (scoStarted) {
                    Timber.tag(TAG).d("📞 已通过 BluetoothScoController 开启 SCO (HFP)")
                } else {
                    Timber.tag(TAG).w("⚠️ BluetoothScoController 启动 SCO 失败")
                }
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            } else {
                Timber.tag(TAG).w("[LossAlert] no_glasses_output skip play")
                null
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).w("[LossAlert] route_probe_failed skip play: ${e.message}")
            null
        }

        // No route: reset the flags and restore at once, passing whether SCO was opened so it gets
        // closed again.
        if (attributes == null) {
            reminderPlaybackActive = false
            reminderScoStarted = false
            alertInFlight.set(false)
            restoreAfterSpeak(scoStarted)
            return
        }
        reminderScoStarted = scoStarted

        try {
            val player = MediaPlayer()
            reminderPlayer = player
            player.setAudioAttributes(attributes)
            // use closes the descriptor once the data source has been set.
            appCtx.resources.openRawResourceFd(resId).use { afd ->
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            val preferSco = attributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
            // Binding to a Bluetooth output is required; below API 28 it always fails, so nothing
            // plays there.
            if (!bindPreferredGlassesOutput(player, am, preferSco)) {
                Timber.tag(TAG).w("[LossAlert] bind_failed_skip_play preferSco=$preferSco")
                reminderPlayer = null
                reminderPlaybackActive = false
                reminderScoStarted = false
                try { player.release() } catch (_: Throwable) {}
                alertInFlight.set(false)
                restoreAfterSpeak(scoStarted)
                return
            }
            // Volumes are raised only after binding succeeded, so a skipped playback never leaves
            // them raised.
            boostReminderVolumes(am)
            // Completion releases the player and restores audio but leaves the in-flight gate
            // alone, since it was already reopened when playback started.
            player.setOnCompletionListener {
                Timber.tag(TAG).d("🔔 reminder WAV onCompletion")
                if (reminderPlayer === player) reminderPlayer = null
                reminderPlaybackActive = false
                reminderScoStarted = false
                try { player.release() } catch (_: Throwable) {}
                restoreAfterSpeak(scoStarted)
            }
            player.setOnErrorListener { _, what, extra ->
                Timber.tag(TAG).e("❌ reminder WAV onError what=$what extra=$extra")
                if (reminderPlayer === player) reminderPlayer = null
                reminderPlaybackActive = false
                reminderScoStarted = false
                try { player.release() } catch (_: Throwable) {}
                alertInFlight.set(false)
                restoreAfterSpeak(scoStarted)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepare()
            player.setVolume(1.0f, 1.0f)
            player.start()
            Timber.tag(TAG).i("✅ 提醒 WAV 播放请求成功 preferSco=$preferSco")
            // Reached only when prepare and start both returned; the interval timer starts now.
            startAlertThrottleAfterPlaySuccess()
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "❌ 提醒 WAV 播放失败: ${e.message}")
            // The flags are cleared before stopReminderPlayer, so it skips its own restore and
            // restoreAfterSpeak below runs exactly once.
            reminderPlaybackActive = false
            reminderScoStarted = false
            stopReminderPlayer()
            alertInFlight.set(false)
            restoreAfterSpeak(scoStarted)
        }
    }

    /**
     * Pushes MUSIC and VOICE_CALL to their maximum without UI flags; the originals are saved only
     * when none are already held.
     */
    private fun boostReminderVolumes(am: AudioManager) {
        try {
            if (savedMusicVolume == null) savedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (savedVoiceCallVolume == null) savedVoiceCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            val musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val voiceMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, musicMax, 0)
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceMax, 0)
            Timber.tag(TAG).i(
                "🔊 临时拉满音量 MUSIC=$musicMax (saved=$savedMusicVolume) VOICE_CALL=$voiceMax (saved=$savedVoiceCallVolume)",
            )
        } catch (e: Throwable) {
            Timber.tag(TAG).w("⚠️ 拉满音量失败: ${e.message}")
        }
    }

    private fun restoreReminderVolume() {
        val am = getAudioManager()
        val music = savedMusicVolume
        val voice = savedVoiceCallVolume
        // The saved values are consumed even without an AudioManager, so a later boost saves fresh
        // originals.
        savedMusicVolume = null
        savedVoiceCallVolume = null
        if (am == null) return
        try {
            if (music != null) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0)
                Timber.tag(TAG).d("↩️ 已恢复 STREAM_MUSIC=$music")
            }
            if (voice != null) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voice, 0)
                Timber.tag(TAG).d("↩️ 已恢复 STREAM_VOICE_CALL=$voice")
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).w("⚠️ 恢复音量失败: ${e.message}")
        }
    }

    /** 把播放器绑定到眼镜输出；preferSco 时优先 SCO，否则优先 A2DP */
    private fun bindPreferredGlassesOutput(player: MediaPlayer, am: AudioManager, preferSco: Boolean): Boolean {
        // setPreferredDevice needs API 28, so older devices report failure here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Timber.tag(TAG).w("⚠️ API<28 无法 setPreferredDevice，依赖 USAGE 路由")
            return false
        }
        val devices = try {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        } catch (e: Throwable) {
            Timber.tag(TAG).w("⚠️ getDevices 失败: ${e.message}")
            return false
        }
        val sco = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        val a2dp = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        // With SCO preferred the order is SCO, then A2DP; otherwise the reverse. Only the first
        // device of each type is considered.
        val target = if (preferSco) (sco ?: a2dp) else (a2dp ?: sco)
        if (target == null) {
            Timber.tag(TAG).w("⚠️ 未找到眼镜输出设备（A2DP/SCO），播放可能落在手机扬声器")
            return false
        }
        return try {
            // The player's own result decides; false counts as a failed bind.
            val ok = player.setPreferredDevice(target)
            if (ok) {
                Timber.tag(TAG).i("✅ setPreferredDevice: ${target.productName} type=${target.type} preferSco=$preferSco")
            } else {
                Timber.tag(TAG).w("⚠️ setPreferredDevice 返回 false: ${target.productName} type=${target.type}")
            }
            ok
        } catch (e: Throwable) {
            Timber.tag(TAG).w("⚠️ setPreferredDevice 失败: ${e.message}")
            false
        }
    }

    /**
     * Plain profile-state checks that answer false on any error or when there is no adapter.
     */
    private fun isA2dpConnected(): Boolean {
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
        } catch (_: Throwable) {
            false
        }
    }

    private fun isHeadsetConnected(): Boolean {
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * With an AudioManager available, restores volumes, stops SCO if this playback opened it and
     * releases the TTS hold, then puts back speaker and mode, defaulting to speaker off and normal
     * mode when nothing was saved.
     */
    private fun restoreAfterSpeak(scoStarted: Boolean) {
        val am = try {
            val manager = getAudioManager() ?: return
            val appCtx = persistAppContext ?: ctxRef?.get()
            restoreReminderVolume()
            if (scoStarted && appCtx != null) {
                BridgeScoHelper.stopHardBlocking(appCtx)
                Timber.tag(TAG).d("🛑 已通过 BluetoothScoController 停止 SCO")
            }
            BridgeStewardHelper.releaseLossAlertTts()
            manager
        } catch (e: Throwable) {
            restoreReminderVolume()
            BridgeStewardHelper.releaseLossAlertTts()
            abandonAudioFocusIfHeld()
            return
        }
        try { am.isSpeakerphoneOn = savedSpeakerOn ?: false } catch (_: Throwable) {}
        try { am.mode = savedMode ?: AudioManager.MODE_NORMAL } catch (_: Throwable) {}
        abandonAudioFocusIfHeld()
    }

    /**
     * Parameterless variant: restores volumes, puts back only saved values, clears the saved mode
     * and speaker state, and abandons audio focus.
     */
    private fun restoreAfterSpeak() {
        restoreReminderVolume()
        try {
            getAudioManager()?.let { am ->
                savedSpeakerOn?.let { am.isSpeakerphoneOn = it }
                savedMode?.let { am.mode = it }
            }
        } catch (_: Throwable) {}
        savedSpeakerOn = null
        savedMode = null
        abandonAudioFocusIfHeld()
    }

    // ---------- 通知 / 弹窗 ----------
    private fun ensureAlertChannel(ctx: Context) {
        // Creates the high-importance channel once; later calls find it and do nothing.
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(NOTI_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(NOTI_CHANNEL_ID, NOTI_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    private fun sendLossAlertNotification(ctx: Context) {
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureAlertChannel(ctx)
        val notification: Notification = NotificationCompat.Builder(ctx, NOTI_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Rennorio AI Glasses Behind")
            .setContentText("You Left Your Phone Behind")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setGroup("rennorio_loss_alert_standalone")
            .setGroupSummary(false)
            .build()
        // Uses the same id every time, so a new alert replaces the last one; auto-cancel removes
        // it on tap.
        manager.notify(NOTI_ID_RSSI, notification)
    }

    /**
     * Needs an attached activity; skips within 30 s of the last shown dialog or while one is still
     * showing.
     */
    private fun showLossAlertDialogIfPossible(message: String) {
        val activity = activityRef?.get() ?: return
        if (System.currentTimeMillis() - lastPopupTime < POPUP_COOLDOWN_MS) return
        if (activeDialogRef?.get()?.isShowing == true) return
        try {
            activity.runOnUiThread {
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Rennorio")
                    .setMessage(message)
                    .setPositiveButton("OK") { di, _ -> di.dismiss() }
                    .setCancelable(true)
                    .create()
                activeDialogRef = WeakReference(dialog)
                dialog.show()
                // The timestamp is set only once the dialog has actually been shown on the UI
                // thread.
                lastPopupTime = System.currentTimeMillis()
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).w("❌ 展示弹窗失败：$e")
        }
    }

    /**
     * 门控冷却到期后（至少 50ms），若仍运行、经典在线、允许自动重连且 BLE 未连，则重新发起 BLE 同步。
     */
    internal fun scheduleConnectGateRetry(context: Context, delayMs: Long, reason: String) {
        val appCtx = context.applicationContext
        // The delay is at least 50 ms, e.g. a request for 20 ms becomes 50 ms.
        val delay = delayMs.coerceAtLeast(50L)
        synchronized(gateTaskLock) {
            // Only one retry is ever pending: a new schedule replaces the old one.
            connectGateRetryRunnable?.let { handler.removeCallbacks(it) }
            connectGateRetryRunnable = Runnable {
                synchronized(gateTaskLock) { connectGateRetryRunnable = null }
                // The conditions are re-checked at fire time, since classic state, auto-reconnect
                // or the link may have changed during the wait.
                if (running.get() &&
                    classicBtUp &&
                    BleConnectionManager.allowAutoReconnect &&
                    !BleConnectionManager.isConnected() &&
                    !gattConnected
                ) {
                    requestBleSync(appCtx, "connect-gate-expired:$reason")
                }
            }.also { handler.postDelayed(it, delay) }
        }
    }

    /**
     * Removes any pending retry under the lock.
     */
    internal fun cancelConnectGateRetry() {
        synchronized(gateTaskLock) {
            connectGateRetryRunnable?.let { handler.removeCallbacks(it) }
            connectGateRetryRunnable = null
        }
    }

    /** BLE 好→坏：立即广播断开快照；经典仍在线且允许自动重连时，防抖后对齐当前 primary。 */
    @JvmStatic
    fun onGattDisconnected(allowClassicAlign: Boolean = true, reason: String = "gatt-down") {
        // Marks everything down and wipes the detail cache, then sends an immediate disconnected
        // snapshot. If classic is still up, the adapter is on and auto-reconnect is allowed, it
        // schedules a debounced alignment; otherwise it only logs why it skipped.
        bleConnecting = false
        gattConnected = false
        servicesReady = false
        cacheIsConnected = false
        clearDeviceDetailCache()

        // Also clears the manager's pending reconnect and its connecting flag alongside the local
        // state.
        BleConnectionManager.cancelReconnect()
        BleConnectionManager.clearConnectingFlag()

        val ctx = ctxRef?.get() ?: persistAppContext
        if (ctx != null) {
            // 立即发送断开快照（不等合并延迟）
            snapshotDirty = true
            // This snapshot bypasses the coalescer; isConnected is forced false, and lastSnapshot
            // records it so the coalescer does not resend the same state.
            val s = currentSnapshot()
            val intent = Intent(ACTION_DEVICE_STATE_SNAPSHOT).apply {
                `package` = ctx.packageName
                putExtra("isConnected", false)
                putExtra("version", s.version)
                putExtra("batteryLeft", s.bl)
                putExtra("batteryRight", s.br)
                putExtra("privacyLeft", s.pl)
                putExtra("privacyRight", s.pr)
                putExtra("mac", s.mac)
                putExtra("deviceType", s.deviceType)
            }
            ctx.sendBroadcast(intent)
            lastSnapshot = s
            snapshotDirty = false
            Timber.tag(TAG).i("📤(disconnect) 立即发送断开快照 - $s")
        }

        Timber.tag(TAG).i("📴 onGattDisconnected(): bleConnecting=false, gattConnected=false, servicesReady=false allowClassicAlign=$allowClassicAlign reason=$reason classicBtUp=$classicBtUp")

        // The user-closed case ends here after the snapshot, so no automatic alignment follows.
        if (!allowClassicAlign) {
            flapDiag(
                ctx,
                "GATT_DOWN_ALIGN_SKIP why=user_closed reason=$reason classicBtUp=$classicBtUp " +
                    "primary=$lastKnownPrimaryMac",
            )
            return
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            flapDiag(
                ctx,
                "GATT_DOWN_ALIGN_SKIP why=adapter_off reason=$reason classicBtUp=$classicBtUp " +
                    "primary=$lastKnownPrimaryMac",
            )
            return
        }
        if (!classicBtUp) {
            flapDiag(
                ctx,
                "GATT_DOWN_ALIGN_SKIP why=classic_down reason=$reason primary=$lastKnownPrimaryMac " +
                    "allowAutoReconnect=${BleConnectionManager.allowAutoReconnect}",
            )
            return
        }
        if (!BleConnectionManager.allowAutoReconnect) {
            flapDiag(
                ctx,
                "GATT_DOWN_ALIGN_SKIP why=allow_off reason=$reason classicBtUp=$classicBtUp " +
                    "primary=$lastKnownPrimaryMac",
            )
            return
        }
        if (ctx == null) {
            Timber.tag(TAG).w("📴 onGattDisconnected: 无 Context，跳过经典对齐 reason=$reason")
            return
        }

        // The wait is the larger of the gate's remaining block and its GATT-down debounce; if the
        // debounce were 1,000 ms and 400 ms of block remained, the wait would be 1,000 ms.
        val now = SystemClock.elapsedRealtime()
        reconnectGate.recordGattDown(now)
        val debounce = reconnectGate
            .checkConnectAllowed(now)
            .remainingMs
            .coerceAtLeast(reconnectGate.gattDownDebounceMs)
        flapDiag(
            ctx,
            "GATT_DOWN_ALIGN_DEBOUNCE reason=$reason delayMs=$debounce classicBtUp=true " +
                "primary=$lastKnownPrimaryMac allowAutoReconnect=true",
        )
        scheduleGattDownAlign(ctx, debounce, reason)
    }

    private fun scheduleGattDownAlign(context: Context, delayMs: Long, reason: String) {
        val appCtx = context.applicationContext
        synchronized(gateTaskLock) {
            // A new GATT-down replaces the pending alignment, so a burst of drops yields one sync
            // after the last drop.
            gattDownAlignRunnable?.let { handler.removeCallbacks(it) }
            gattDownAlignRunnable = Runnable {
                onGattDownAlignDebounced(appCtx, reason)
            }.also { handler.postDelayed(it, delayMs) }
        }
    }

    private fun onGattDownAlignDebounced(context: Context, reason: String) {
        // Re-checks running, the adapter and auto-reconnect at fire time, and skips when the link
        // came back on its own.
        synchronized(gateTaskLock) { gattDownAlignRunnable = null }
        if (!running.get()) return
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            flapDiag(
                context,
                "GATT_DOWN_ALIGN_SKIP why=adapter_off_after_debounce reason=$reason",
            )
            return
        }
        if (!BleConnectionManager.allowAutoReconnect) {
            flapDiag(
                context,
                "GATT_DOWN_ALIGN_SKIP why=allow_off_after_debounce reason=$reason",
            )
            return
        }
        if (BleConnectionManager.isConnected() || gattConnected) return
        requestBleSync(context, "gatt-down-debounced:$reason")
    }

    private fun cancelGattDownAlign() {
        synchronized(gateTaskLock) {
            gattDownAlignRunnable?.let { handler.removeCallbacks(it) }
            gattDownAlignRunnable = null
        }
    }

    // ---------- 电池相关 ----------

    @JvmStatic
    fun requestBattery() {
        // Goes through enqueueOrSend, so the command waits in pendingCmds until services are
        // ready.
        enqueueOrSend(0x02) // 2 -> 读取电池
    }

    // ---------- 发送队列 ----------
    private fun enqueueOrSend(cmd: Byte) {
        // Queued commands keep their order and are sent later by flushPendingCommands.
        if (servicesReady) {
            BleConnectionManager.sendCommand(cmd)
        } else {
            pendingCmds.addLast(cmd)
            Timber.tag(TAG).d("⏳ services not ready, queue cmd=0x${(cmd.toUByte().toString(16))}")
        }
    }

    /** F001 通知已启用（服务就绪）：此后命令直接下发，并按序补发排队的命令。 */
    internal fun onGattServicesReady() {
        servicesReady = true
        flushPendingCommands()
    }

    /**
     * Drains in FIFO order and stops as soon as servicesReady turns false.
     */
    private fun flushPendingCommands() {
        while (servicesReady && pendingCmds.isNotEmpty()) {
            val cmd = pendingCmds.removeFirst()
            BleConnectionManager.sendCommand(cmd)
        }
    }

    // ---------- 工具方法 ----------
    private fun normalizeMac(mac: String?): String =
        mac?.uppercase(Locale.US)?.replace("[^0-9A-F]".toRegex(), "") ?: ""

    /**
     * Compares after upper-casing and stripping non-hex characters, so "aa:bb:cc" and "AABBCC"
     * match; two nulls also match, both becoming empty strings.
     */
    private fun sameMac(a: String?, b: String?): Boolean = normalizeMac(a) == normalizeMac(b)

    /**
     * 重置蓝牙连接状态，允许重新触发扫描
     */
    @JvmStatic
    fun resetBleConnecting() {
        // Clears every piece of polling state, both watchdogs and the scan, plus the manager's
        // connecting flag, so the next alignment can start a fresh round; the GATT link itself is
        // not touched.
        bleConnecting = false
        hasStartedScan = false
        isPollingConnection = false
        consecutiveFailures = 0

        SimpleBleScanner.stopScan()
        SimpleBleScanner.resetState()

        currentConnectionTimeoutTask?.let {
            connectionTimeoutHandler.removeCallbacks(it)
            currentConnectionTimeoutTask = null
        }
        directConnectCheckRunnable?.let {
            connectionTimeoutHandler.removeCallbacks(it)
            directConnectCheckRunnable = null
        }

        deviceQueue.clear()
        currentDeviceIndex = 0

        BleConnectionManager.clearConnectingFlag()

        Timber.tag(TAG).i("🔁 BLE 连接状态已重置，允许重新触发扫描")
    }

    // ---------- 公共事件入口（保持签名不变） ----------

    /**
     * 即将发起 GATT 连接时调用：
     * - 取消待执行的 GATT 断开对齐
     * - 置 bleConnecting=true
     * - 清 gattConnected / servicesReady，等待真实回调校准
     */
    @JvmStatic
    fun onGattConnecting() {
        // Dropping the pending GATT-down alignment keeps it from firing during this attempt.
        cancelGattDownAlign()
        bleConnecting = true
        gattConnected = false
        servicesReady = false
    }

    /** 兼容旧调用：默认允许经典对齐 */
    @JvmStatic
    fun onGattDisconnected() {
        // Both overloads forward with the reason "gatt-down", which only shows up in logs and in
        // the debounced sync's reason string.
        onGattDisconnected(allowClassicAlign = true, reason = "gatt-down")
    }

    /** 兼容旧调用：可指定是否做经典对齐 */
    @JvmStatic
    fun onGattDisconnected(allowClassicAlign: Boolean) {
        onGattDisconnected(allowClassicAlign = allowClassicAlign, reason = "gatt-down")
    }
}
