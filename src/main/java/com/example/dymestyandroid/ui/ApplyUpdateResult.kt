/*
 * Maps an update check result onto the dialog's Compose states. A result that needs an update
 * fills in the version, url and text and opens the dialog.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.update.UpdateCheckResult
import timber.log.Timber

/**
 * UI 只负责：把检查结果应用到弹窗 State（弹不弹、填什么、清什么）
 */
fun applyUpdateResult(
    result: UpdateCheckResult?,
    latestVersion: MutableState<String?>,
    latestUrl: MutableState<String?>,
    latestText: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>
) {
    // A null result and a false needUpdate both take the else branch, so a failed check also hides
    // the dialog and clears stale data.
    if (result?.needUpdate == true) {
        Timber.tag("Update").d("有更新：填充信息 + 打开弹窗")
        latestVersion.value = result.latestVersion
        latestUrl.value = result.url
        latestText.value = result.text
        showUpdateDialog.value = true
    } else {
        Timber.tag("Update").d("没更新：确保不弹窗，顺便清掉旧数据")
        latestVersion.value = null
        latestUrl.value = null
        latestText.value = null
        showUpdateDialog.value = false
    }
}
