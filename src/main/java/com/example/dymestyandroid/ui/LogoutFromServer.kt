/*
 * Asks the server to delete the push token and only logs the outcome, never throwing to the
 * caller.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.LoginOutReq
import kotlinx.coroutines.withTimeout
import timber.log.Timber

internal suspend fun logoutFromServer(pushToken: String) {
    try {
        // The call is cut off after 8000 ms; the resulting timeout exception lands in the catch
        // below.
        withTimeout(8000) {
            val resp = ApiProvider.service.deleteToken(LoginOutReq(pushToken = pushToken))
            if (resp.code == 200) {
                Timber.tag("SettingsScreen").d("✅ 服务端 token 清除成功")
            } else if (resp.code == 2004) {
                Timber.tag("SettingsScreen").w("⚠️ 服务端 token 已过期，按退出流程继续")
            } else {
                Timber.tag("SettingsScreen").w("⚠️ 服务端 token 清除返回异常 code=${resp.code}, message=${resp.message}")
            }
        }
    } catch (e: Exception) {
        // Any exception, timeouts included, is logged and swallowed here, so the caller's local
        // logout goes on.
        Timber.tag("SettingsScreen").w("⚠️ 调用服务端 logout 接口失败: ${e.message}")
    }
}
