/*
 * Runs one firmware upgrade from start to finish. It downloads the image, shuts down the app's BLE
 * use, then scans for the target and connects to it over GAIA before passing the file to the OTA
 * manager. All status goes back to the caller through the MutableState holders, and phase moves
 * through "downloading", "connecting", "updating" or "error". Every thrown exception lands in the
 * outer catch, which records the error and launches cleanup on the caller's scope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.bluetooth.BluetoothMacResolver
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.ota.BleDisconnectHelper
import com.example.dymestyandroid.ota.GaiaOTAManager
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.rennorio.blebridge.rec.RecordingService
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Returns once startUpgrade has been called or an error phase has been set, and does not wait for
 * the upgrade itself to complete.
 */
internal suspend fun runFirmwareUpgrade(
    context: Context,
    downloadUrl: String,
    version: String,
    otaManager: GaiaOTAManager,
    scope: CoroutineScope,
    phase: MutableState<String>,
    progress: MutableState<Double>,
    cancelling: MutableState<Boolean>,
    otaStartLogged: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    firmwareFile: MutableState<File?>,
    statusText: MutableState<String>
) {
    try {
        phase.value = "downloading"
        progress.value = 0.0
        cancelling.value = false
        // This guard makes ota_start log only once across retries, because nothing here resets the
        // flag.
        if (!otaStartLogged.value) {
            otaStartLogged.value = true
            logOta(context, "ota_start")
        }
        Timber.tag("FirmwareDialog").d("开始下载固件...")
        val downloadedFile = downloadFirmware(context, downloadUrl, version) { percent ->
            progress.value = percent / 100.0
            Timber.tag("FirmwareDialog").d("下载进度: $percent%")
        }
        // Cancellation is checked only after the download returns. The file is deleted and
        // firmwareFile is left unset, so no image from a cancelled run is kept.
        if (cancelling.value) {
            Timber.tag("FirmwareDialog").d("下载被取消")
            phase.value = "error"
            errorMessage.value = "Download cancelled"
            downloadedFile.delete()
            return
        }
        firmwareFile.value = downloadedFile
        progress.value = 0.0
        Timber.tag("FirmwareDialog").d("固件下载完成: ${downloadedFile.absolutePath}")
        phase.value = "connecting"
        statusText.value = "Preparing..."
        Timber.tag("FirmwareDialog").d("准备连接 GAIA...")
        val deviceAddress = BluetoothMacResolver.resolveForOta(context)
        Timber.tag("FirmwareDialog").i("OTA 目标 MAC: $deviceAddress")
        // A null or blank address ends the run before any BLE service is stopped, so there is
        // nothing to restart.
        if (deviceAddress.isNullOrBlank()) {
            phase.value = "error"
            errorMessage.value =
                "Cannot get device address"
            Timber.tag("FirmwareDialog").e(
                    "无法获取设备地址（BLE 缓存与经典蓝牙均无可用 MAC）"
                )
            return
        }
        statusText.value = "Stopping services..."
        Timber.tag("FirmwareDialog").d("🔪 强制停止所有 BLE 服务...")
        // Each teardown step runs on Main and is followed by a fixed wait, 3.1 s in total. A
        // failure in any step is only logged, and scanning still goes ahead.
        try {
            withContext(Dispatchers.Main) { stopAllBleServices(context) }
            delay(500)
            withContext(Dispatchers.Main) { closeGattConnections(context) }
            delay(300)
            withContext(Dispatchers.Main) { clearBleCaches() }
            delay(300)
            withContext(Dispatchers.Main) { releaseBleResources(context) }
            delay(2000)
            Timber.tag("FirmwareDialog").d("✅ [5/5] BLE 已完全释放")
        } catch (e: Exception) {
            Timber.tag("FirmwareDialog").e(e, "%s", "❌ 断开失败")
        }
        statusText.value = "Scanning for device..."
        // A DISCONNECTED that arrives after CONNECTED is ignored, so the deferred reports false
        // only when the link drops before it was ever up. Later calls to complete have no effect.
        var gaiaConnected = false
        val connectionDeferred = CompletableDeferred<Boolean>()
        otaManager.setOnConnectionStateCallback { state ->
            Timber.tag("FirmwareDialog").d("📡 GAIA 连接状态: $state")
            when (state) {
                ConnectionState.CONNECTED -> {
                    Timber.tag("FirmwareDialog").d("✅ GAIA 已连接")
                    gaiaConnected = true
                    connectionDeferred.complete(true)
                }
                ConnectionState.DISCONNECTED -> {
                    if (!gaiaConnected) {
                        Timber.tag("FirmwareDialog").e("❌ GAIA 连接失败")
                        connectionDeferred.complete(false)
                    }
                }
                ConnectionState.CONNECTING -> {
                    statusText.value = "Connecting..."
                }
                else -> {
                    Timber.tag("FirmwareDialog").d("📊 GAIA 状态: $state")
                }
            }
        }
        Timber.tag("FirmwareDialog").d("🔍 开始扫描设备: $deviceAddress")
        otaManager.startScanning(deviceAddress)
        // A timeout after 60000 ms gives null, and an early disconnect gives false, so both take
        // the error branch.
        val connectionSuccess = withTimeoutOrNull(60000) {
            connectionDeferred.await()
        }
        if (connectionSuccess == true) {
            Timber.tag("FirmwareDialog").d("✅ GAIA 连接成功")
            phase.value = "updating"
            statusText.value = "Starting upgrade..."
            progress.value = 0.0
            Timber.tag("FirmwareDialog").d("🚀 启动 OTA 升级...")
            otaManager.startUpgrade(downloadedFile)
            Timber.tag("FirmwareDialog").d("✅ OTA 升级已启动")
        } else {
            phase.value = "error"
            errorMessage.value =
                "Failed to discover or connect to device"
            Timber.tag("FirmwareDialog").e("❌ GAIA 扫描/连接超时(60秒)")
            // Stopping the scan and restarting BLE services undoes the teardown done before
            // connecting.
            otaManager.stopScanning()
            restartBleServices(context)
        }
    } catch (e: Exception) {
        Timber.tag("FirmwareDialog").e(e, "%s", "❌ 升级失败")
        phase.value = "error"
        // The cancelling flag decides whether the message is the localized cancel text or the raw
        // exception message.
        errorMessage.value =
            if (cancelling.value) context.getString(R.string.firmware_error_upgrade_cancelled)
            else "Upgrade failed: ${e.message}"
        // Cleanup is launched rather than awaited, so the function returns as soon as the error is
        // recorded.
        scope.launch {
            restartBleAfterCleanup(context)
        }
    }
}

// ==================== 升级前释放 BLE（步骤1-4，步骤5见 restartBleServices） ====================

/**
 * 步骤1: 请求 bridge 进程断开 BLE（广播，超时则直接断开），再停止录音服务
 */
internal suspend fun stopAllBleServices(context: Context) {
    BleDisconnectHelper.requestDisconnect(context)
    try {
        context.stopService(Intent(context, RecordingService::class.java))
        Timber.tag("FirmwareDialog").d("✅ [1/5] BLE 服务已停止")
    } catch (e: Exception) {
        Timber.tag("FirmwareDialog").e(e, "%s", "停止服务失败")
    }
}

/**
 * 步骤2/3: 断开本进程的 BleManager 与 BleConnectionManager
 */
internal suspend fun closeGattConnections(context: Context) {
    disconnectBleManager(context)
    disconnectBleConnectionManager()
}

/**
 * 清空缓存的设备信息（升级重启后由设备重新上报）
 */
internal fun clearBleCaches() {
    DeviceInfoManager.clear()
    Timber.tag("FirmwareDialog").d("✅ 设备信息缓存已清空")
}

/**
 * 步骤4: 结束后台（bridge）进程，释放其蓝牙连接
 */
internal fun releaseBleResources(context: Context) {
    killBackgroundProcesses(context)
}
