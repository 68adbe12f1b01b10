package com.example.dymestyandroid.ble

import android.Manifest
import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.ota.FirmwareUpdateChecker
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.testing.Glasses
import com.example.dymestyandroid.testing.KeptProfileProxies
import com.rennorio.blebridge.ble.BleConnectionManager
import com.rennorio.blebridge.ble.BleMonitor
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * A signed-in user with the glasses next to the phone, from MainActivity on. The services the app
 * starts run as the system would run them (each created once, every started intent handed to it),
 * and the bridge's singletons stop with each test, as its process would.
 */
@Config(shadows = [KeptProfileProxies::class])
abstract class GlassesAtHand {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var glasses: Glasses
    /** The glasses run V1.[firmwareMinor]; the backend's latest is 1.2.0, so 2 offers no update. */
    open val firmwareMinor = 2
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    protected val backend = BackendRule()
    private val phone = object : ExternalResource() {
        override fun before() {
            glasses = Glasses().install(app).apply { versionMinor = firmwareMinor }
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            backend.signIn()
        }

        override fun after() {
            BleMonitor.stop()
            BleConnectionManager.disconnect()
            DeviceInfoManager.clear()
            FirmwareUpdateChecker.hide()
            services.values.forEach { runCatching { it.destroy() } }
        }
    }
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(phone).around(compose)

    /** Runs the service intents the app has started since the last call. */
    private fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Waits while the app runs: services, the main looper and its clock (the bridge ticks each second). */
    fun until(ms: Long = 15_000, cond: () -> Boolean) = try {
        compose.waitUntil(ms) { pump(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); cond() }
    } catch (e: Throwable) {
        println(screen())
        throw e
    }

    fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    fun route() = NavControllerHolder.navController?.currentDestination?.route

    /** Taps a text (scrolled to) once the click debounce (it counts on the looper's clock) has passed. */
    fun tap(text: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() } // where it lies in a scrolling list
        node.performClick()
    }

    /** Home with the glasses connected: their battery shows. */
    fun homeWithGlasses() = until { route() == "main" && shown("${glasses.batteryLeft}%") }

    fun screen(): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[d] $it" }
            n.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it) }
        return "SCREEN: route=${route()} $out"
    }
}
