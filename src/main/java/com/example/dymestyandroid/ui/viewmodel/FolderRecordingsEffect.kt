/*
 * Sealed set of events the folder recordings screen consumes once; only OpenRecordDetail carries
 * data, a record id.
 */
package com.example.dymestyandroid.ui.viewmodel

/**
 * 文件夹录音页一次性副作用（路由、弱网弹窗）。
 */
sealed interface FolderRecordingsEffect {
    data class OpenRecordDetail(val recordId: Long) : FolderRecordingsEffect

    data object ShowWeakNetworkAlert : FolderRecordingsEffect

    data object OpenDownloadList : FolderRecordingsEffect
}
