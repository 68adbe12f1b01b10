package com.example.dymestyandroid.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * 通过 Snackbar 显示注册页面的提示消息
 * @param snackbarHostState Snackbar 的状态持有者，用于显示 Snackbar
 * @param msg 要显示的消息内容
 */
suspend fun showRegisterSnackbar(snackbarHostState: SnackbarHostState, msg: String) {
    // This suspends until the snackbar is dismissed or times out, so call it from a coroutine.
    snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
}
