/*
 * Keeps the loss-alert switch and interval in a Preferences DataStore and pushes each value to
 * three consumers: BleMonitor, a broadcast within the app's own package, and starting or stopping
 * PhoneFlatStillMonitor. initSync must run first. It attaches the app context to BleMonitor,
 * starts a background collector of observe() that pushes again on every distinct change, then
 * reads the store once, blocking, and pushes at once. setEnabled writes and pushes directly, while
 * setMinutes only writes and relies on that collector. The volatile sessionLossEnabled mirrors the
 * last switch value read or written, and toBleSettings takes the switch from it.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import android.content.Intent
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.rennorio.blebridge.ble.BleMonitor
import com.rennorio.blebridge.device.PhoneFlatStillMonitor
import com.example.dymestyandroid.diag.LossAlignLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import kotlin.jvm.Volatile

/**
 * 丢失告警本地偏好：开关与告警间隔保存在 DataStore 中，
 * 并同步到 [BleMonitor]、BLE 桥接广播以及 [PhoneFlatStillMonitor]。
 */
object LossPrefs {

    /**
     * Keys missing from the store fall back to these defaults, so an empty store reads as
     * Settings(enabled=false, minutes=30).
     */
    data class Settings(
        val enabled: Boolean = DEFAULT_ENABLED,
        val minutes: Int = DEFAULT_MINUTES,
    )

    /**
     * Every read and edit below goes through this delegate, which is backed by the file named by
     * DS_NAME.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = DS_NAME)

    /**
     * 转换为 :ble 的 [BleMonitor.LossSettings]。
     *
     * 开关取当前会话的 [sessionLossEnabled]，间隔取传入的 [minutes]。
     */
    private fun toBleSettings(minutes: Int): BleMonitor.LossSettings =
        BleMonitor.LossSettings(sessionLossEnabled, minutes, TEST_SHORT_REPEAT_INTERVALS)

    /**
     * 以广播把告警设置发给本应用包内的 BLE 桥接端。
     */
    private fun Context.broadcastLossSettingsToBleBridge(s: Settings) {
        val app = applicationContext
        app.sendBroadcast(
            Intent("com.rennorio.blebridge.ACTION_UPDATE_LOSS_SETTINGS").apply {
                // Limiting the intent to this package means only receivers inside the app get it.
                setPackage(app.packageName)
                putExtra("extra_loss_enabled", s.enabled)
                putExtra("extra_loss_interval", s.minutes)
                // Tells the receiver whether extra_loss_interval is in seconds; with the constant
                // false it stays in minutes.
                putExtra("extra_loss_interval_in_seconds", TEST_SHORT_REPEAT_INTERVALS)
            },
        )
        Timber.tag("LossPrefs").i("📡 [LossAlert] 广播到BleMonitor: $s, inSeconds=$TEST_SHORT_REPEAT_INTERVALS")
    }

    /** 当前会话的告警开关，随 DataStore 的读取与写入更新。 */
    @Volatile
    private var sessionLossEnabled: Boolean = false

    private fun syncFlatStillMonitor(context: Context, enable: Boolean) {
        // Runs after every push, so the sensor monitor follows the switch that was just sent.
        if (enable) PhoneFlatStillMonitor.start(context) else PhoneFlatStillMonitor.stop()
    }

    /**
     * 同步初始化告警偏好：
     *
     * - BleMonitor.attachApplicationContext，并在 IO 协程中持续收集 observe(context)，
     *   DataStore 变更时继续推给 BleMonitor、广播并启停 [PhoneFlatStillMonitor]
     * - 阻塞读取一次当前值并立即推送
     */
    fun initSync(context: Context) {
        val app = context.applicationContext
        // Done before either push path runs, so the first updateLossSettings call already has a
        // context attached.
        BleMonitor.attachApplicationContext(app)
        Timber.tag("LossPrefs").i("🚀 初始化同步，使用 applicationContext：${app.packageName}")

        // 监听 DataStore 变化，转发给 BleMonitor
        observe(app).distinctUntilChanged().collectInBackground { s ->
            val bleSettings = toBleSettings(s.minutes)
            Timber.tag("LossPrefs").i("📥 [LossAlert] 同步到 BleMonitor：$bleSettings")
            BleMonitor.updateLossSettings(bleSettings)
            // observe's map step sets sessionLossEnabled just before emitting s, so here it
            // normally matches s.enabled.
            app.broadcastLossSettingsToBleBridge(Settings(sessionLossEnabled, s.minutes))
            syncFlatStillMonitor(app, sessionLossEnabled)
        }

        // 首次显式设置（保证 App 启动后立即生效）
        runBlocking {
            // Blocks this thread until DataStore returns its first snapshot; readSettings has
            // already stored the switch in sessionLossEnabled.
            val currentSettings = getCurrentSettings(app)
            sessionLossEnabled = currentSettings.enabled
            Timber.tag("LossPrefs").i("🚀 初始化同步值：$currentSettings")
            // The collector launched above delivers the same stored snapshot, so consumers may get
            // identical settings twice at startup.
            BleMonitor.updateLossSettings(toBleSettings(currentSettings.minutes))
            app.broadcastLossSettingsToBleBridge(currentSettings)
            syncFlatStillMonitor(app, currentSettings.enabled)
        }
    }

    // 监听变化
    fun observe(context: Context): Flow<Settings> =
        context.dataStore.data.map { prefs ->
            val m = prefs[KEY_MINUTES] ?: DEFAULT_MINUTES
            // An empty store yields enabled=false and minutes=30 here.
            val e = prefs[KEY_ENABLED] ?: DEFAULT_ENABLED
            // Each emission refreshes the session flag, so later toBleSettings calls reflect the
            // latest stored switch.
            sessionLossEnabled = e
            val settings = Settings(enabled = e, minutes = m)
            Timber.tag("LossPrefs").i("📤 [LossAlert] 流发射新设置：$settings | 来源：DataStore")
            settings
        }.distinctUntilChanged()

    // 读取当前值
    suspend fun readSettings(context: Context): Settings {
        val app = context.applicationContext
        // first() takes the current snapshot and stops collecting, so this suspends only until the
        // store has loaded.
        val prefs = app.dataStore.data.first()
        val e = prefs[KEY_ENABLED] ?: DEFAULT_ENABLED
        val m = prefs[KEY_MINUTES] ?: DEFAULT_MINUTES
        sessionLossEnabled = e
        return Settings(enabled = e, minutes = m)
    }

    // 阻塞读取当前值
    fun getCurrentSettings(context: Context): Settings = runBlocking { readSettings(context) }

    // 读取告警间隔
    private suspend fun readMinutes(context: Context): Int =
        context.dataStore.data.first()[KEY_MINUTES] ?: DEFAULT_MINUTES

    // 切换告警开关：写入后立刻把新值推给 BleMonitor（无需等 Flow 回流）
    suspend fun setEnabled(context: Context, enabled: Boolean) {
        // Set before the write so toBleSettings below already sees the new switch, without waiting
        // for the flow to emit again.
        sessionLossEnabled = enabled
        context.dataStore.edit { it[KEY_ENABLED] = enabled }
        // The interval is re-read from storage, so the pushed pair matches what is stored.
        val minutes = readMinutes(context)
        val newSettings = Settings(enabled = enabled, minutes = minutes)
        // Direct push; the initSync collector sees the same change later and pushes it again.
        BleMonitor.updateLossSettings(toBleSettings(minutes))
        context.applicationContext.broadcastLossSettingsToBleBridge(newSettings)
        syncFlatStillMonitor(context.applicationContext, enabled)
        Timber.tag("LossPrefs").i("🔄 [LossAlert] 保存通知开关：$enabled, minutes=$minutes")

        // 对齐日志：记录开关切换
        val sensorsState = try {
            // Any Throwable becomes "sensors=na", so the alignment log is still written.
            PhoneFlatStillMonitor.snapshotFields()
        } catch (_: Throwable) {
            "sensors=na"
        }
        // Logs the value 1 for on and 0 for off, plus enabled, minutes and sensor state as string
        // fields.
        LossAlignLog.log(
            context.applicationContext,
            "toggle",
            "loss_alert_toggle",
            if (enabled) 1 else 0,
            mapOf(
                "enabled" to enabled.toString(),
                "minutes" to minutes.toString(),
                "sensors" to sensorsState,
            ),
        )
    }

    // 设置告警间隔
    suspend fun setMinutes(context: Context, minutes: Int) {
        // Only the interval is written. BleMonitor, the broadcast and the sensor monitor get the
        // new minutes only through the initSync collector.
        context.dataStore.edit { prefs ->
            prefs[KEY_MINUTES] = minutes
            Timber.tag("LossPrefs").i("🔄 [LossAlert] 保存告警间隔：$minutes 分钟")
        }
        // 立刻读取后校验
        val checkSettings = getCurrentSettings(context)
        // getCurrentSettings blocks the calling thread for this re-read and also refreshes
        // sessionLossEnabled.
        Timber.tag("LossPrefs").i("✅ [LossAlert] 保存后校验：$checkSettings")
    }

    // 在独立的 IO 作用域中收集流，每个元素交给 action 处理
    private fun <T> Flow<T>.collectInBackground(action: (T) -> Unit) {
        // No handle to this scope is kept, so the collection runs until the process ends.
        CoroutineScope(Dispatchers.IO).launch {
            collect { action(it) }
        }
    }

    /**
     * These names identify the stored values; renaming one makes existing values read as defaults.
     */
    private val KEY_ENABLED = booleanPreferencesKey("loss_enabled")
    private val KEY_MINUTES = intPreferencesKey("loss_interval_minutes")

    /**
     * A different name points to a different file, and saved settings would then read as defaults.
     */
    private const val DS_NAME = "loss_prefs"
    const val DEFAULT_MINUTES: Int = 30
    const val DEFAULT_ENABLED: Boolean = false

    /** 广播中 extra_loss_interval_in_seconds 的取值：为 true 时告警间隔按秒计。 */
    const val TEST_SHORT_REPEAT_INTERVALS = false
}
