package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ota.GaiaOTAManager
import kotlinx.coroutines.Job
import timber.log.Timber
import java.io.File

/**
 * Cancels the active step of the firmware flow based on phase. Every handled branch ends in phase
 * "error" with a message. Any other phase only toggles isCancelling.
 */
internal suspend fun cancelFirmwareUpgrade(
    otaManager: GaiaOTAManager,
    onDismiss: () -> Unit,
    context: Context,
    isCancelling: MutableState<Boolean>,
    phase: MutableState<String>,
    downloadJob: MutableState<Job?>,
    firmwareFile: MutableState<File?>,
    errorMessage: MutableState<String>,
    statusText: MutableState<String>
) {
    // Set before the phase switch so the UI can see a cancel in progress while the suspending
    // steps below run.
    isCancelling.value = true

    when (phase.value) {
        "downloading" -> {
            // Cancel download task
            downloadJob.value?.cancel()
            // Deletes any partially downloaded file once the download job has been asked to stop.
            firmwareFile.value?.delete()
            // Shutdown any in-progress operations
            otaManager.shutdown()
            // A cancel is reported as the "error" phase plus a message, not as a separate
            // cancelled state.
            phase.value = "error"
            errorMessage.value = "Download cancelled"
            Timber.tag("FirmwareDialog").d("下载已取消")
            onDismiss()
        }
        "connecting" -> {
            // Stop connection attempt
            otaManager.stopScanning()
            otaManager.disconnectDevice(userInitiated = true)
            otaManager.shutdown()
            phase.value = "error"
            errorMessage.value = "Connection cancelled"
            // Restart BLE services
            restartBleServices(context)
            Timber.tag("FirmwareDialog").d("连接已取消")
            onDismiss()
        }
        "waiting_restart" -> {
            // Allow cancellation during waiting_restart phase
            Timber.tag("FirmwareDialog").d("开始取消升级...")
            statusText.value = "Cancelling upgrade..."

            // The dialog is dismissed first, so the user is not held through the 2000 ms and 500
            // ms pauses that follow.
            try {
                // First dismiss dialog
                onDismiss()

                // Call OTAManager's cancelUpgrade method
                otaManager.cancelUpgrade()

                // Give some time for the cancel operation to complete
                kotlinx.coroutines.delay(2000)

                // Ensure complete cleanup
                otaManager.disconnectDevice(userInitiated = true)
                kotlinx.coroutines.delay(500)

                // Shutdown OTA Manager
                otaManager.shutdown()

                // Restart BLE services
                restartBleServices(context)

                // These updates land after onDismiss has run, so callers see them only through the
                // shared MutableStates.
                phase.value = "error"
                errorMessage.value = context.getString(R.string.firmware_error_upgrade_cancelled)
                Timber.tag("FirmwareDialog").d("升级已取消")
            } catch (e: Exception) {
                // Ensure dialog is closed even if exception occurs
                onDismiss()
                Timber.tag("FirmwareDialog").e(e, "%s", "取消升级失败")
                phase.value = "error"
                errorMessage.value = "Failed to cancel upgrade: ${e.message}"

                // Still try to cleanup
                try {
                    // The cleanup has its own try, so a second failure is only logged and does not
                    // leave this branch.
                    otaManager.disconnectDevice(userInitiated = true)
                    kotlinx.coroutines.delay(500)
                    restartBleServices(context)
                } catch (cleanupException: Exception) {
                    Timber.tag("FirmwareDialog").e(cleanupException, "%s", "强制恢复失败")
                }
            }
        }
        "updating" -> {
            // Allow cancellation during updating phase
            Timber.tag("FirmwareDialog").d("开始取消升级...")
            statusText.value = "Cancelling upgrade..."

            // Same sequence and fallback as the waiting_restart branch.
            try {
                // First dismiss dialog
                onDismiss()

                // Call OTAManager's cancelUpgrade method
                otaManager.cancelUpgrade()

                // Give some time for the cancel operation to complete
                kotlinx.coroutines.delay(2000)

                // Ensure complete cleanup
                otaManager.disconnectDevice(userInitiated = true)
                kotlinx.coroutines.delay(500)

                // Shutdown OTA Manager
                otaManager.shutdown()

                // Restart BLE services
                restartBleServices(context)

                phase.value = "error"
                errorMessage.value = context.getString(R.string.firmware_error_upgrade_cancelled)
                Timber.tag("FirmwareDialog").d("升级已取消")
            } catch (e: Exception) {
                // Ensure dialog is closed even if exception occurs
                onDismiss()
                Timber.tag("FirmwareDialog").e(e, "%s", "取消升级失败")
                phase.value = "error"
                errorMessage.value = "Failed to cancel upgrade: ${e.message}"

                // Still try to cleanup
                try {
                    otaManager.disconnectDevice(userInitiated = true)
                    kotlinx.coroutines.delay(500)
                    restartBleServices(context)
                } catch (cleanupException: Exception) {
                    Timber.tag("FirmwareDialog").e(cleanupException, "%s", "强制恢复失败")
                }
            }
        }
    }

    isCancelling.value = false
}
