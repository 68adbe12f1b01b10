package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.PushTokenRegistration
import timber.log.Timber

/**
 * uid is used only in the log. A failed registration is logged, never thrown.
 */
internal suspend fun ensureFirebaseRegistered(appContext: Context, uid: Long?) {
    val ok = PushTokenRegistration.ensureRegistered(appContext)
    if (ok) {
        Timber.tag("【Firebase】").d("ensureRegistered ok for uid=$uid")
    } else {
        Timber.tag("【Firebase】").w("%s", "ensureRegistered failed for uid=$uid。请确认设备已安装可用 Google Play 服务且网络可访问 Google。")
    }
}
