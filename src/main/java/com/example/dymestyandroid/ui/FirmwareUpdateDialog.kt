/*
 * Shows a firmware update dialog whose text, progress bar and buttons are driven by a string
 * phase, and runs the download-and-install flow behind it. FirmwareUpdateDialog keeps phase,
 * progress, error, file, status and cancel flags in remembered MutableState objects. It hands
 * those same objects to runFirmwareUpgrade and cancelFirmwareUpgrade, and the GaiaOTAManager
 * callbacks it registers on entry write them on the main thread, so a change from any of these
 * writers recomposes the dialog. downloadFirmware fetches the image into a .part file with HTTP
 * Range resume and renames it once complete. logOta and firmwareDialogOnDispose record analytics
 * and trace steps, and restartBleServices restarts the recording service and the BLE bridge.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.logging.FlowTrace
import com.example.dymestyandroid.ota.GaiaOTAManager
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.GlassSecondaryButton
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.color3DBDEE
import com.example.dymestyandroid.ui.theme.colorC9E1FE
import com.example.dymestyandroid.ui.theme.primaryBlueDark
import com.example.dymestyandroid.utils.BleBridgeHelper
import com.example.dymestyandroid.utils.BleConnectionStatus
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Firmware update dialog: auto download with GAIA OTA manager usage
 */
@Composable
fun FirmwareUpdateDialog(
    version: String,
    notes: String,
    downloadUrl: String,
    onDismiss: () -> Unit,
    onUpdateClick: () -> Unit,
    onCancelPrompt: () -> Unit = onDismiss,
) {
    // The context is captured by the OTA callbacks below to resolve status strings and to log
    // analytics.
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so coroutines launched through
    // it, including the callback hops in onUi, stop running once the dialog is gone.
    val scope = rememberCoroutineScope()

    // 状态管理
    val progressState = remember { mutableStateOf(0.1) }
    // Holds a fraction in 0..1: the OTA progress callback divides a percentage by 100, so 37
    // becomes 0.37.
    var progress by progressState
    // phase: idle -> downloading -> connecting -> updating -> waiting_restart -> success/error
    val phaseState = remember { mutableStateOf("idle") }
    // Each holder is kept next to its delegate because the holder object itself is passed to the
    // upgrade and cancel functions, while the delegate gives this composable plain reads and
    // writes.
    var phase by phaseState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    val firmwareFileState = remember { mutableStateOf<File?>(null) }
    var firmwareFile by firmwareFileState
    // 当前 OTA 状态文本
    val otaStatusTextState = remember { mutableStateOf("") }
    var otaStatusText by otaStatusTextState
    // ota_start 只记录一次（重试不重复）
    val otaStartLogged = remember { mutableStateOf(false) }

    // 用于取消任务
    val downloadJobState = remember { mutableStateOf<Job?>(null) }
    var downloadJob by downloadJobState
    val isCancellingState = remember { mutableStateOf(false) }
    // Set while a user cancel is in flight; the ABORTED branch reads it to tell a cancel from a
    // failure, and every terminal path resets it to false.
    var isCancelling by isCancellingState
    // 取消请求待处理
    var cancelPending by remember { mutableStateOf(false) }

    // GAIA OTA Manager 引用
    val gaiaOTAManager = remember { GaiaOTAManager.getInstance(context) }

    // 初始化 GAIA OTA Manager 并设置回调
    LaunchedEffect(Unit) {
        // 回调可能来自非主线程，切回主线程更新状态
        fun onUi(scope: CoroutineScope, block: () -> Unit) {
            // Main.immediate runs the block in place when the callback already arrives on the main
            // thread, and dispatches to it otherwise.
            scope.launch(Dispatchers.Main.immediate) { block() }
        }

        // initialize() runs before any callback is registered.
        gaiaOTAManager.initialize()
        
        // 设置 GAIA OTA 回调
        gaiaOTAManager.setOnStateChangeCallback { state ->
            Timber.tag("FirmwareDialog").d("OTA状态: $state")
            onUi(scope) {
                // The when both computes the status text and, as a side effect, moves the phase;
                // the outcome of each state is spelled out below.
                otaStatusText =  when(state) {
                    UpgradeState.VERIFICATION, UpgradeState.REBOOT, UpgradeState.RECONNECTING -> {
                        // A late verification or reboot event must not pull a finished dialog out
                        // of success or error.
                        if (phase != "success" && phase != "error") {
                            phase = "waiting_restart"
                        }
                        // VERIFICATION gets its own text, while REBOOT and RECONNECTING share the
                        // rebooting text.
                        when (state) {
                            UpgradeState.VERIFICATION -> context.getString(R.string.firmware_status_verifying)
                            else -> context.getString(R.string.firmware_status_rebooting)
                        }
                    }
                    UpgradeState.INITIALISATION -> {
                        context.getString(R.string.firmware_status_initializing)
                    }
                    // UPLOAD and VALIDATION only move forward into updating: they never pull the
                    // phase back from waiting_restart, success or error.
                    UpgradeState.UPLOAD -> { 
                        // Only set to updating if not already waiting for restart or finished
                        if (phase != "waiting_restart" && phase != "success" && phase != "error") {
                            phase = "updating" 
                        }
                        context.getString(R.string.firmware_status_uploading)
                    }
                    UpgradeState.VALIDATION -> { 
                        // Only set to updating if not already waiting for restart or finished
                        if (phase != "waiting_restart" && phase != "success" && phase != "error") {
                            phase = "updating" 
                        }
                        context.getString(R.string.firmware_status_validating)
                    }
                    UpgradeState.COMPLETE -> { 
                        // isCancelling is cleared so that the Cancel button is no longer shown as
                        // busy after the upgrade has finished.
                        phase = "success"; isCancelling = false
                        logOta(context, "ota_success")
                        context.getString(R.string.firmware_status_completed)
                    }
                    UpgradeState.ABORTED -> { 
                        phase = "error"
                        // If user was cancelling, show cancelled message instead of aborted
                        errorMessage = if (isCancelling) {
                            context.getString(R.string.firmware_error_upgrade_cancelled)
                        } else {
                            context.getString(R.string.firmware_status_aborted)
                        }
                        if (isCancelling) {
                            logOta(context, "ota_cancel")
                        } else {
                            // Failures are logged with count 0, while success keeps logOta's
                            // default count of 1; the error text is passed as the reason.
                            logOta(context, "ota_fail", count = 0, reason = errorMessage)
                        }
                        isCancelling = false
                        context.getString(R.string.firmware_status_aborted)
                    }
                    else -> state.toString()
                }
            }
        }
        
        gaiaOTAManager.setOnProgressCallback { percentage ->
            onUi(scope) {
                // Example: 42 becomes 0.42, which the bar shows and the label formats as 42.0%.
                progress = percentage / 100.0
                Timber.tag("FirmwareDialog").d("升级进度: ${percentage}%")
            }
        }
        
        gaiaOTAManager.setOnErrorCallback { error ->
            onUi(scope) {
                // Any error from the manager ends the flow: the phase becomes error, which shows
                // the Close button, and the error text is stored for display.
                phase = "error"
                errorMessage = error
                isCancelling = false
                logOta(context, "ota_fail", count = 0, reason = error)
                Timber.tag("FirmwareDialog").e("OTA错误: $error")
            }
        }
        
        gaiaOTAManager.setOnCompleteCallback {
            // The phase is switched on the main thread through onUi, while the post-OTA work below
            // runs in its own coroutine in the dialog scope.
            onUi(scope) {
                phase = "success"
                isCancelling = false
                logOta(context, "ota_success")
                Timber.tag("FirmwareDialog").d("OTA完成")
            }
            // Launch coroutine for post-OTA handling
            scope.launch {
                // Because this coroutine runs in the dialog scope, it is cancelled if the dialog
                // is disposed before it finishes.
                releaseGaiaAndRestartServices(gaiaOTAManager, context)
            }
        }
        
        // Connection state changes are only logged; they do not change the phase.
        gaiaOTAManager.setOnConnectionStateCallback { connectionState ->
            Timber.tag("FirmwareDialog").d("GAIA连接状态: $connectionState")
        }
    }

    // 清理资源
    DisposableEffect(Unit) {
        // phase is read through its delegate when disposal happens, so the log records the phase
        // current at that moment, not the one seen at the first composition.
        onDispose { firmwareDialogOnDispose(phase) }
    }

    // While this is true, the back press cannot close the dialog.
    val isUpdating = phase == "downloading" || phase == "connecting" || phase == "updating" || phase == "waiting_restart"

    // Outside taps and back presses reach onDismissRequest only as DialogProperties allow;
    // in-progress phases have no branch here, so they ignore the request.
    GlassDialogScaffold(
        onDismissRequest = {
            when (phase) {
                "idle" -> onCancelPrompt()
                "success", "error" -> onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !isUpdating,
            dismissOnClickOutside = phase == "success",
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Sets the transparency of the version line below.
        val alphaBlue = 0.6f

        GlassDialogTitle(
            text = when(phase) {
                "updating" -> stringResource(R.string.firmware_dialog_title_updating)
                "downloading"-> stringResource(R.string.firmware_dialog_title_downloading)
                "connecting"-> stringResource(R.string.firmware_dialog_title_connecting)
                "waiting_restart" -> stringResource(R.string.firmware_dialog_title_waiting_restart)
                "success" -> stringResource(R.string.firmware_dialog_title_success)
                "error" -> stringResource(R.string.firmware_dialog_title_error)
                else -> stringResource(R.string.firmware_dialog_title_new_version)
            }
        )

        Text(
            text = stringResource(
                R.string.firmware_version_format,
                version.trim().removePrefix("V").removePrefix("v")
            ),
            modifier = Modifier.fillMaxWidth(),
            color = primaryBlueDark.copy(alpha = alphaBlue),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // The keep-connected hint stays visible until the device reboots or the update finishes.
        if (phase != "success" && phase != "waiting_restart") {
            Text(
                text = stringResource(R.string.firmware_update_keep_connected),
                modifier = Modifier.fillMaxWidth(),
                color = primaryBlueDark,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))
        }

        // 进度条区域（下载 / 连接 / 更新）+ 百分比显示（仅在 downloading 或 updating 阶段显示）
        AnimatedVisibility(
            visible = phase == "downloading" || phase == "connecting" || phase == "updating"
        ) {
            Column {
                // A NaN or infinite value becomes 0, and values outside the range are clamped, so
                // 1.05 draws as a full bar.
                val safeProgress = progress.toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
                DownloadLinearProgressIndicator(
                    progress = { safeProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(
                            RoundedCornerShape(2.5.dp)
                        ),
                    color = color3DBDEE,
                    trackColor = colorC9E1FE
                )
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                // 仅在下载与安装(升级)阶段显示百分比
                if (phase == "downloading" || phase == "updating") {
                    // The percentage is hidden while connecting, when the progress value does not
                    // track a transfer.
                    Text(
                        text = String.format("%.1f%%", progress * 100),
                        modifier = Modifier.fillMaxWidth(),
                        color = primaryBlueDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
        }

        AnimatedVisibility(
            visible = phase == "success"
        ) {
            // Fades in only in the success phase.
            FirmwareUpdateCompletionCard()
        }

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // Each phase gets its own buttons: Done on success, Update and Later when idle, Close on
        // error, and one shared Cancel while work is in progress.
        when (phase) {
            "success" -> {
                // 完成状态：显示完成按钮
                GlassPrimaryButton(
                    text = stringResource(R.string.firmware_button_done),
                    onClick = { onDismiss() }
                )
            }

            "idle" -> {
                GlassPrimaryButton(
                    text = stringResource(R.string.firmware_button_update),
                    onClick = {
                        // 检查 BLE 连接状态
                        val bleConnected = try {
                            // If the status check throws, the device is treated as not connected.
                            BleConnectionStatus.isBleConnected(context)
                        } catch (e: Exception) {
                            Timber.tag("FirmwareDialog").e(e, "%s", "检查连接状态失败")
                            false
                        }
                        
                        Timber.tag("FirmwareDialog").d("BLE 连接状态: $bleConnected")
                        
                        if (!bleConnected) {
                            // No job is launched; the dialog moves straight to error, which shows
                            // the message and the Close button.
                            phase = "error"
                            errorMessage = "Device not connected. Please connect your device first."
                            return@GlassPrimaryButton
                        }
                        // 开始下载
                        downloadJob = scope.launch {
                            // The MutableState holders themselves are passed, not their current
                            // values, so the upgrade can move the phase, progress and file seen by
                            // this dialog.
                            runFirmwareUpgrade(
                                context = context,
                                downloadUrl = downloadUrl,
                                version = version,
                                otaManager = gaiaOTAManager,
                                scope = scope,
                                phase = phaseState,
                                progress = progressState,
                                cancelling = isCancellingState,
                                otaStartLogged = otaStartLogged,
                                errorMessage = errorMessageState,
                                firmwareFile = firmwareFileState,
                                statusText = otaStatusTextState
                            )
                        }
                        onUpdateClick()
                    }
                )
                Spacer(modifier = Modifier.height(AppDimens.buttonGap))
                AppButton(
                    text = stringResource(R.string.firmware_button_later),
                    onClick = onCancelPrompt,
                    modifier = Modifier,
                    type = AppButtonType.TEXT
                )
            }

            "error" -> {
                // 错误状态：关闭按钮
                GlassPrimaryButton(
                    text = stringResource(R.string.common_close),
                    onClick = { onDismiss() }
                )
            }

            "downloading", "connecting", "waiting_restart", "updating" -> {
                // 下载阶段与更新阶段使用同一个 Cancel 按钮
                val cancelText = if (isCancelling) {
                    // Once a cancel is requested the label changes, and the button is disabled
                    // below until some path clears isCancelling.
                    stringResource(R.string.firmware_button_cancelling)
                }else {
                    stringResource(R.string.common_cancel)
                }
                GlassSecondaryButton(
                    text = cancelText,
                    onClick = {
                        scope.launch {
                            // Runs in the dialog scope and receives downloadJob and the state
                            // holders, so it can act on the running download and on the dialog
                            // state.
                            cancelFirmwareUpgrade(
                                otaManager = gaiaOTAManager,
                                onDismiss = onDismiss,
                                context = context,
                                isCancelling = isCancellingState,
                                phase = phaseState,
                                downloadJob = downloadJobState,
                                firmwareFile = firmwareFileState,
                                errorMessage = errorMessageState,
                                statusText = otaStatusTextState
                            )
                        }
                    },
                    enabled = !isCancelling
                )
            }
        }
    }
}

// OTA 事件埋点；reason 为空白时不附带
internal fun logOta(context: Context, event: String, count: Int? = 1, reason: String? = null) {
    // A null, empty or blank reason such as "  " gives no extra map at all, rather than a map
    // holding a blank value.
    val extraMap = reason?.takeIf { it.isNotBlank() }?.let { mapOf("reason" to it) }
    // count is forwarded as the result value: success calls keep the default of 1, while failures
    // pass 0.
    ModuleAnalytics.logOta(context, event, result = count, ext = extraMap)
}

// 弹窗移除时记录它停在哪个阶段（升级本身由 GaiaOTAManager 继续或由取消流程收尾）
internal fun firmwareDialogOnDispose(phase: String) {
    Timber.tag("FirmwareDialog").d("固件弹窗关闭, phase=$phase")
    // Only records the final phase; it does not stop or cancel any work.
    FlowTrace.step("ota", "dialog_dispose", detail = phase)
}

// 升级完成提示
@Composable
internal fun FirmwareUpdateCompletionCard() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.firmware_update_success_message),
            modifier = Modifier.fillMaxWidth(),
            color = primaryBlueDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.firmware_update_success_subtitle),
            modifier = Modifier.fillMaxWidth(),
            color = primaryBlueDark.copy(alpha = 0.6f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

// 下载固件文件
internal suspend fun downloadFirmware(
    context: Context,
    downloadUrl: String,
    version: String,
    onProgress: (Int) -> Unit
): File = withContext(Dispatchers.IO) {
    // Files are stored in the app-specific external directory under firmware, and the folder is
    // created on first use.
    val baseDir = File(context.getExternalFilesDir(null), "firmware").apply { if (!exists()) mkdirs() }
    val fileName = "firmware_${version}.bin"
    val finalFile = File(baseDir, fileName)
    // Bytes are written to the .part file first, so the final name only ever holds a fully
    // downloaded image.
    val partFile = File(baseDir, "$fileName.part")

    Timber.tag("FirmwareDialog").d("开始下载固件: $downloadUrl")

    // A leftover part file from an earlier attempt sets the offset to resume from.
    var resumeFrom = if (partFile.exists()) partFile.length().coerceAtLeast(0L) else 0L

    fun openConnection(): HttpURLConnection {
        val url = URL(downloadUrl)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 120_000
            // The Range header is sent only when there are bytes to keep; for example, resumeFrom
            // = 400000 requests bytes=400000- .
            if (resumeFrom > 0L) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
    }

    while (true) {
        val connection = openConnection()
        connection.connect()
        val code = connection.responseCode
        // 服务器不支持断点续传时从头下载
        if (resumeFrom > 0L && code == HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            if (partFile.exists()) partFile.delete()
            resumeFrom = 0L
            continue
        }

        // Any 2xx reply, including 206, is accepted; anything else aborts with the HTTP code in
        // the message.
        if (code !in 200..299 && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect()
            throw IllegalStateException("Firmware download failed: HTTP $code")
        }

        val contentLength = connection.contentLengthLong.coerceAtLeast(0L)
        val totalBytes = when {
            // A 206 reply carries only the remaining bytes, so the total adds the offset: 400000
            // already on disk plus a Content-Length of 600000 gives 1000000.
            code == HttpURLConnection.HTTP_PARTIAL && contentLength > 0L -> resumeFrom + contentLength
            // Without a positive Content-Length the total is -1, and no progress is reported at
            // all.
            contentLength > 0L -> contentLength
            else -> -1L
        }

        // Counting starts from the resume offset, so the percentage covers the whole file and not
        // just this request.
        var downloaded = resumeFrom
        // The output opens in append mode only when resuming; otherwise it truncates the part
        // file.
        connection.inputStream.use { input ->
            FileOutputStream(partFile, resumeFrom > 0L).use { output ->
                val buffer = ByteArray(8 * 1024)
                var n: Int
                while (input.read(buffer).also { n = it } != -1) {
                    output.write(buffer, 0, n)
                    downloaded += n
                    if (totalBytes > 0) {
                        // Example: 250000 of 1000000 bytes gives 25; the result is clamped to
                        // 0..100.
                        val percent = (downloaded * 100 / totalBytes).toInt().coerceIn(0, 100)
                        // Progress is posted on the main thread once per 8 KB read, and this
                        // withContext is also where a cancel of the calling job is observed.
                        withContext(Dispatchers.Main) { onProgress(percent) }
                    }
                }
                output.flush()
            }
        }
        connection.disconnect()

        // 未下载完整时从已下载位置继续
        if (totalBytes > 0L && downloaded < totalBytes) {
            // When the stream ended short of the known total, the next pass requests the rest
            // starting at the byte count reached so far.
            resumeFrom = downloaded
            continue
        }

        // Guards against an empty result, for example when the total was unknown and the stream
        // ended at once.
        if (!partFile.exists() || partFile.length() <= 0L) {
            throw IllegalStateException("Firmware part file missing or empty")
        }
        if (finalFile.exists()) finalFile.delete()
        // If renaming fails, the code falls back to copying the part file over the final file and
        // then deleting it.
        if (!partFile.renameTo(finalFile)) {
            partFile.copyTo(finalFile, overwrite = true)
            partFile.delete()
        }
        Timber.tag("FirmwareDialog").d("固件下载完成: ${finalFile.absolutePath}")
        return@withContext finalFile
    }

    throw IllegalStateException("Firmware download failed")
}

// 重启 BLE 服务
internal suspend fun restartBleServices(context: Context) {
    // The whole restart, including the 1000 ms wait, runs on the main dispatcher, and any
    // exception is logged and swallowed, so callers do not see a failure.
    withContext(Dispatchers.Main) {
        try {
            Timber.tag("FirmwareDialog").d("🔄 重启 BLE 服务...")

            delay(1000)

            val serviceIntent = Intent(context, RecordingService::class.java)
            // startForegroundService needs Android 8.0 (API 26) or later.
            context.startForegroundService(serviceIntent)
            BleBridgeHelper.ensureBleBridgeRunning(context)

            Timber.tag("FirmwareDialog").i("✅ BLE 服务已重启")
            // The trace step is recorded only when both the service start and the bridge check
            // returned without throwing.
            FlowTrace.step("ota", "post_ota_ble_ready", null, null, "source" to "restartBleServices")
        } catch (e: Exception) {
            Timber.tag("FirmwareDialog").e(e, "%s", "❌ 重启服务失败")
        }
    }
}
