package com.example.dymestyandroid.ble

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.testing.Glasses
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The glasses next to the phone and the services the app starts (run as the system would: each
 * created once, every started intent handed to it). Stands between the backend and the sign-in.
 */
class BleRig : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var glasses: Glasses
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    override fun before() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        glasses = Glasses().install(app)
    }

    override fun after() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    /** Runs the service intents the app has started since the last call. */
    fun pump() {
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

    fun until(compose: AndroidComposeTestRule<*, *>, ms: Long = 10_000, cond: () -> Boolean) = try {
        compose.waitUntil(ms) { pump(); shadowOf(Looper.getMainLooper()).idle(); cond() }
    } catch (e: Throwable) { println(screen(compose)); throw e }

    fun screen(compose: AndroidComposeTestRule<*, *>): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[d] $it" }
            n.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it) }
        return "SCREEN: route=" + NavControllerHolder.navController?.currentDestination?.route + " " + out
    }
}
