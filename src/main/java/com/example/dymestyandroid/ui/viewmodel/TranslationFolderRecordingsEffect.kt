/*
 * One-off effects for the folder recordings list, such as a weak-network alert.
 */
package com.example.dymestyandroid.ui.viewmodel

/**
 * 文件夹录音列表的一次性事件。
 */
sealed interface TranslationFolderRecordingsEffect {
    data object ShowWeakNetworkAlert : TranslationFolderRecordingsEffect

    data class ShowSnackbar(val message: String) : TranslationFolderRecordingsEffect
}
