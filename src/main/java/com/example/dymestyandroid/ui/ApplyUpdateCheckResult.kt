/*
 * Copies an update check result into four Compose states. When an update is needed, the version,
 * link and text are filled in and the dialog opens; otherwise all three are cleared and the dialog
 * closes.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.update.UpdateCheckResult
import timber.log.Timber

/**
 * 应用更新检测结果到 UI 状态。
 * - 有更新：写入版本/链接/文案并打开弹窗
 * - 无更新或无结果：清理状态并关闭弹窗
 */
fun applyUpdateCheckResult(
    result: UpdateCheckResult?,
    latestVersion: MutableState<String?>,
    latestUrl: MutableState<String?>,
    latestText: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>
) {
    // A null result takes the else branch, the same as needUpdate being false.
    if (result != null && result.needUpdate) {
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
