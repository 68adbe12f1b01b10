/*
 * Sets up process-wide services when the app process starts. Logging, session and SCO monitors are
 * installed first, in the main process only. Tokens, network monitoring, notification channels,
 * analytics flushing, device status reporting and audio routing then start in every process.
 * Main-process-only startup follows, with background jobs launched on the shared appScope.
 */
package com.example.dymestyandroid

import android.app.Application
import android.content.Context
import com.example.dymestyandroid.ai.realtime.PendingVoiceSessionStore
import com.example.dymestyandroid.analytics.AnalyticsPendingFlush
import com.example.dymestyandroid.analytics.DeviceStatusLogReporter
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.audio.SystemAudioRouteSteward
import com.example.dymestyandroid.device.BatteryLowPushMonitor
import com.example.dymestyandroid.logging.ScoOwnershipMonitor
import com.example.dymestyandroid.logging.SessionEnvObserver
import com.example.dymestyandroid.logging.TimberBootstrap
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.ota.FirmwareUpdateChecker
import com.example.dymestyandroid.schedule.cloud.MailProviderMirrorReconcileWatcher
import com.example.dymestyandroid.utils.AppVisibility
import com.example.dymestyandroid.utils.ProcessUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class RennorioApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val appContext: Context = this
        // onCreate runs once in each process of the app, so this check limits logging and monitor
        // setup to the main process.
        if (ProcessUtils.isMainProcess(appContext)) {
            TimberBootstrap.plantMainProcess(appContext)
            SessionEnvObserver.install(appContext)
            ScoOwnershipMonitor.install(appContext)
        }
        // Lines from here through SystemAudioRouteSteward run in every process, unlike the two
        // guarded blocks around them.
        TokenManager.init(appContext)
        NetworkMonitor.start(appContext)
        ReminderPushNotificationChannels.install(this)
        AnalyticsPendingFlush.install(appContext)
        DeviceStatusLogReporter.install(appContext)
        SystemAudioRouteSteward.install(appContext)

        // 以下仅在主进程执行。
        if (ProcessUtils.isMainProcess(appContext)) {
            AppVisibility.ensureRegistered(appContext)
            ModuleAnalytics.logApp(appContext, "app_launch")
            FirmwareUpdateChecker.start(appContext)
            BatteryLowPushMonitor.start(appContext)
            MailProviderMirrorReconcileWatcher.start(appContext)
            // Registration runs on the IO dispatcher so onCreate does not block the main thread.
            appScope.launch(Dispatchers.IO) {
                PushTokenRegistration.ensureRegistered(this@RennorioApplication)
            }
            // 恢复挂起的实时语音会话，失败时忽略。
            appScope.launch(Dispatchers.IO) {
                runCatching {
                    PendingVoiceSessionStore.recoverIfNeeded(this@RennorioApplication)
                }
            }
            // 网络恢复时补传待发送的分析事件。
            appScope.launch {
                // collectLatest cancels a flush still running when a new availability event
                // arrives and starts a fresh flushAll.
                NetworkMonitor.becameAvailable.collectLatest {
                    AnalyticsPendingFlush.flushAll("network_available")
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. Main.immediate
     * runs launch bodies at once when already on the main thread.
     */
    companion object {
        /** Application 进程内的长寿命协程作用域（进程存活期间有效）。 */
        val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
