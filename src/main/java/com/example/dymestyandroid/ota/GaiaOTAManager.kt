/*
 * Polls a Gaia transport manager until it reports a connected device or a time budget runs out,
 * asking it to reconnect between checks. Each round checks device, calls reconnect, waits
 * intervalMs and checks again; one final read of device decides the outcome. On timeout it clears
 * expectingReboot and calls onError only if that flag was set.
 */
package com.example.dymestyandroid.ota

import android.annotation.SuppressLint
import android.content.Context
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.publications.core.ExecutionType
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import com.qualcomm.qti.libraries.upgrade.data.EndType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Runs one firmware upgrade over the Qualcomm GAIA client: links to the glasses (startScanning),
 * sends the image (startUpgrade) and reports states, upload progress, errors and completion to the
 * dialog through the on*Callback setters. Connection events come in through
 * GaiaOTAConnectionSubscriber, upgrade events through the UpgradeSubscriber below; both are handled
 * on scope (main thread). One instance per process (getInstance).
 */
class GaiaOTAManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "GaiaOTAManager"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: GaiaOTAManager? = null

        fun getInstance(context: Context): GaiaOTAManager =
            instance ?: synchronized(this) {
                instance ?: GaiaOTAManager(context.applicationContext ?: context).also { instance = it }
            }
    }

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The device GAIA is linked to; set by the connection subscriber. */
    internal var currentDevice: Device? = null

    /** Set when the upgrade reaches REBOOT: the next disconnect is expected and followed by a reconnect poll. */
    internal var expectingReboot = false

    /** The running reconnect poll, if any. */
    internal var reconnectJob: Job? = null

    /** The last upgrade state; null while no upgrade runs. */
    var currentState: UpgradeState? = null
        private set

    internal var onStateChangeCallback: ((UpgradeState) -> Unit)? = null
    internal var onProgressCallback: ((Double) -> Unit)? = null
    internal var onErrorCallback: ((String) -> Unit)? = null
    internal var onCompleteCallback: (() -> Unit)? = null
    internal var onConnectionStateCallback: ((ConnectionState) -> Unit)? = null

    /** The user asked for the disconnect, so the drop that follows is no error. */
    private var userDisconnect = false
    private var subscribed = false

    private val connectionSubscriber = GaiaOTAConnectionSubscriber(this)

    private val upgradeSubscriber = object : UpgradeSubscriber {
        override fun getExecutionType(): ExecutionType = ExecutionType.BACKGROUND

        override fun onUpgradeState(state: UpgradeState) {
            scope.launch { handleUpgradeState(state) }
        }

        override fun onUploadProgress(percentage: Double) {
            scope.launch { onProgressCallback?.invoke(percentage) }
        }

        override fun onUpgradeEnd(endType: EndType) {
            scope.launch {
                Timber.tag(TAG).d("🏁 升级结束: $endType")
                // COMPLETE is reported through onCompleteCallback; any other end goes to the error callback.
                if (endType != EndType.COMPLETE) reportUpgradeEnded(endType)
            }
        }

        override fun onUpgradeError(fail: UpgradeFail) {
            scope.launch {
                Timber.tag(TAG).e("❌ 升级错误: $fail")
                OnUpgradeErrorAction(this@GaiaOTAManager, fail).execute()
            }
        }
    }

    fun initialize() {
        GaiaClientService.prepare(context)
        if (!subscribed) {
            GaiaClientService.getPublicationManager().subscribe(connectionSubscriber)
            GaiaClientService.getPublicationManager().subscribe(upgradeSubscriber)
            subscribed = true
        }
        currentState = null
        expectingReboot = false
        userDisconnect = false
        Timber.tag(TAG).d("✅ GaiaOTAManager 已初始化")
    }

    fun setOnStateChangeCallback(callback: (UpgradeState) -> Unit) {
        onStateChangeCallback = callback
    }

    fun setOnProgressCallback(callback: (Double) -> Unit) {
        onProgressCallback = callback
    }

    fun setOnErrorCallback(callback: (String) -> Unit) {
        onErrorCallback = callback
    }

    fun setOnCompleteCallback(callback: () -> Unit) {
        onCompleteCallback = callback
    }

    fun setOnConnectionStateCallback(callback: (ConnectionState) -> Unit) {
        onConnectionStateCallback = callback
    }

    /** Links GAIA to the glasses with this address; the result arrives as connection states. */
    fun startScanning(address: String) {
        if (!subscribed) initialize()
        userDisconnect = false
        Timber.tag(TAG).d("🔍 连接目标设备: $address")
        GaiaClientService.getTransportManager().connect(context, address)
    }

    /** Stops a link attempt that has not come up yet. */
    fun stopScanning() {
        if (currentDevice != null) return
        runCatching { GaiaClientService.getTransportManager().disconnect() }
    }

    fun startUpgrade(file: File) {
        currentState = null
        expectingReboot = false
        userDisconnect = false
        Timber.tag(TAG).d("🚀 开始升级: ${file.absolutePath} (${file.length()} bytes)")
        GaiaClientService.getUpgradeHelper().startUpgrade(context, file.readBytes())
    }

    fun cancelUpgrade() {
        Timber.tag(TAG).d("⛔ 取消升级")
        userDisconnect = true
        runCatching { GaiaClientService.getUpgradeHelper().abort() }
    }

    fun disconnectDevice(userInitiated: Boolean) {
        Timber.tag(TAG).d("🔌 断开设备 userInitiated=$userInitiated")
        if (userInitiated) userDisconnect = true
        expectingReboot = false
        reconnectJob?.cancel()
        reconnectJob = null
        runCatching { GaiaClientService.getTransportManager().disconnect() }
        currentDevice = null
    }

    /** Releases GAIA: no more events reach this manager or the dialog. */
    fun shutdown() {
        reconnectJob?.cancel()
        reconnectJob = null
        if (subscribed) {
            GaiaClientService.getPublicationManager().unsubscribe(connectionSubscriber)
            GaiaClientService.getPublicationManager().unsubscribe(upgradeSubscriber)
            subscribed = false
        }
        onStateChangeCallback = null
        onProgressCallback = null
        onErrorCallback = null
        onCompleteCallback = null
        onConnectionStateCallback = null
        currentState = null
        currentDevice = null
        expectingReboot = false
        Timber.tag(TAG).d("🧹 GaiaOTAManager 已释放")
    }

    internal fun onError(message: String) {
        if (userDisconnect) {
            Timber.tag(TAG).d("用户主动断开/取消，忽略错误: $message")
            return
        }
        Timber.tag(TAG).e("❌ $message")
        onErrorCallback?.invoke(message)
    }

    private fun handleUpgradeState(state: UpgradeState) {
        Timber.tag(TAG).d("📊 升级状态: $currentState -> $state")
        currentState = state
        when (state) {
            UpgradeState.REBOOT -> expectingReboot = true
            // The library waits for the rebooted device; poll reconnect() so the link comes back.
            UpgradeState.RECONNECTING -> if (reconnectJob?.isActive != true) {
                reconnectJob = scope.launch { startReconnectLoop(10_000L, 2_000L) }
            }
            UpgradeState.COMPLETE -> {
                expectingReboot = false
                onCompleteCallback?.invoke()
            }
            else -> Unit
        }
        onStateChangeCallback?.invoke(state)
    }
}

/**
 * 循环调用 reconnect()，直到 TransportManager.device 非空或超过 timeoutMs
 */
private suspend fun GaiaOTAManager.startReconnectLoop(timeoutMs: Long, intervalMs: Long) {
    val startTs = System.currentTimeMillis()

    // If the transport manager cannot be obtained, the function returns at once without touching
    // expectingReboot or calling onError.
    val tm = try {
        GaiaClientService.getTransportManager()
    } catch (e: Throwable) {
        Timber.tag("GaiaOTAManager").e(e, "%s", "❌ 获取 TransportManager 失败，无法执行重连: ${e.message}")
        return
    }

    Timber.tag("GaiaOTAManager").d("🔁 重连协程启动，开始时间=$startTs, 当前device=${tm.device?.bluetoothAddress}")

    var attemptCount = 0
    // Elapsed wall-clock time is tested before each round. With timeoutMs 10000 and intervalMs
    // 2000 this gives about five reconnect attempts, fewer if reconnect itself is slow.
    loop@ while (System.currentTimeMillis() - startTs < timeoutMs) {
        val elapsed = System.currentTimeMillis() - startTs
        val device = tm.device
        if (device != null) {
            Timber.tag("GaiaOTAManager").d("✅ 检测到 TransportManager.device 已非空，addr=${device.bluetoothAddress}, elapsed=${elapsed}ms，结束重连循环")
            break@loop
        }

        attemptCount++
        Timber.tag("GaiaOTAManager").d("🔁 第 $attemptCount 次尝试 reconnect()，elapsed=${elapsed}ms / $timeoutMs ms")

        // Failures are only logged, so one failed attempt does not end the loop.
        runCatching { tm.reconnect() }
            .onSuccess {
                Timber.tag("GaiaOTAManager").d("📨 调用 tm.reconnect() 成功返回（不代表已连上，继续观察）")
            }
            .onFailure { e ->
                Timber.tag("GaiaOTAManager").w(e, "%s", "⚠️ tm.reconnect() 调用失败: ${e.message}")
            }

        delay(intervalMs)

        // Rechecking after the wait ends the loop as soon as the device appears, instead of after
        // another reconnect call.
        val d = tm.device
        if (d != null) {
            Timber.tag("GaiaOTAManager").d("✅ delay 后发现 device 已连接: addr=${d.bluetoothAddress}, elapsed=${System.currentTimeMillis() - startTs}ms，结束重连循环")
            break@loop
        }
    }

    val totalElapsed = System.currentTimeMillis() - startTs
    val deviceAfter = tm.device
    if (deviceAfter == null) {
        Timber.tag("GaiaOTAManager").w("⏰ 重连循环结束：仍未获取到 device，totalElapsed=${totalElapsed}ms, expectingReboot=$expectingReboot")
        if (expectingReboot) {
            expectingReboot = false
            onError("Reconnection timed out after reboot (elapsed=${totalElapsed}ms, attempts=$attemptCount)")
        }
    } else {
        Timber.tag("GaiaOTAManager").d("🎉 重连循环结束：device 已存在 addr=${deviceAfter.bluetoothAddress}, totalElapsed=${totalElapsed}ms, attempts=$attemptCount, expectingReboot=$expectingReboot")
    }
}
