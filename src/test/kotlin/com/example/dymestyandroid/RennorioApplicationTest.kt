/*
 * Each test starts a local Backend and points ApiConfig at it, then restores the previous URL and
 * shuts the server down afterwards. The test checks what Application start-up left behind and
 * sends an analytics event through. It then queues a second event while the URL points at a closed
 * port, and plays a network loss and a recovery through the ShadowConnectivityManager callbacks so
 * NetworkMonitor triggers the flush. The helpers poll with a 10-second deadline and run the main
 * looper between checks.
 */
package com.example.dymestyandroid

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.utils.ProcessUtils
import com.rennorio.stubs.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's start-up chain (RennorioApplication.onCreate, run by Robolectric from the manifest)
 * and the analytics path it sets up: an event the app logs reaches the backend replacement, and
 * one logged while the server cannot be reached is sent when the network comes back.
 */
@RunWith(RobolectricTestRunner::class)
class RennorioApplicationTest {
    private lateinit var backend: Backend
    /**
     * Read when the test instance is created, before setUp changes it, so tearDown can put it
     * back.
     */
    private val defaultBaseUrl = ApiConfig.baseUrl

    @Before
    fun setUp() {
        backend = Backend().start()
        // A global setting, so everything the app sends during the test goes to the local backend.
        ApiConfig.baseUrl = backend.url
    }

    @After
    fun tearDown() {
        ApiConfig.baseUrl = defaultBaseUrl
        backend.shutdown()
    }

    @Test
    fun startUpChainRunsAndAnalyticsReachTheBackend() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // onCreate has run through in the main process.
        assertTrue(app is RennorioApplication)
        assertTrue(ProcessUtils.isMainProcess(app))
        // NetworkMonitor must already be started by onCreate for the later callbacks to change its
        // quality.
        assertTrue(NetworkMonitor.isStarted)

        // app_launch-style events are sent only when signed in.
        TokenManager.saveToken("test-token")
        ModuleAnalytics.logApp(app, "app_launch")
        val sent = awaitEvent { it["action"] == "app_launch" }
        assertEquals("app", sent["module"])
        assertEquals("android", sent["platform"])
        assertEquals(ModuleAnalytics.Pages.APP_DELEGATE, sent["page"])

        // With the server unreachable the event stays queued on disk ...
        ApiConfig.baseUrl = "http://127.0.0.1:9"
        // Nothing normally listens on loopback port 9, so the send fails and the event stays in
        // the pending queue.
        EventLogger.log(app, module = "device", action = "queued_while_offline", page = "BLEManager", result = 1)
        awaitTrue("event queued") { pendingEventsJson(app).contains("queued_while_offline") }
        // Restored before the network comes back, so the replayed event reaches the backend.
        ApiConfig.baseUrl = backend.url

        // ... and goes out once the network comes back (Offline -> Good).
        val cm = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        val shadowCm = shadowOf(cm)
        val network = cm.activeNetwork
        shadowCm.setDefaultNetworkActive(false)
        // Calls onLost on every registered callback, or onUnavailable when there is no active
        // network.
        shadowCm.networkCallbacks.forEach { cb -> network?.let { cb.onLost(it) } ?: cb.onUnavailable() }
        // Callbacks may post to the main looper, so it is run before the quality is read.
        idleMain()
        assertEquals(NetworkQuality.Offline, NetworkMonitor.quality.value)
        shadowCm.setDefaultNetworkActive(true)
        val active = checkNotNull(cm.activeNetwork)
        val caps = ShadowNetworkCapabilities.newInstance()
        // The test expects a network with the INTERNET capability to be rated Good.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowCm.setNetworkCapabilities(active, caps)
        shadowCm.networkCallbacks.forEach { it.onAvailable(active) }
        idleMain()
        assertEquals(NetworkQuality.Good, NetworkMonitor.quality.value)

        awaitEvent { it["action"] == "queued_while_offline" }
        // Seen at the backend and then gone from the stored queue shows the event was removed
        // after it was sent.
        awaitTrue("queue emptied") { !pendingEventsJson(app).contains("queued_while_offline") }
    }

    /**
     * Raw JSON of the queued events kept in shared preferences; an empty string when none are
     * stored.
     */
    private fun pendingEventsJson(context: Context): String =
        context.getSharedPreferences("analytics_prefs", Context.MODE_PRIVATE)
            .getString("pending_event_logs", null).orEmpty()

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitTrue(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            idleMain()
            Thread.sleep(50)
        }
    }

    private fun awaitEvent(match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        var found: Map<String, Any?>? = null
        awaitTrue("event at the backend") {
            // Locked on backend.state because the server thread appends events; lastOrNull picks
            // the newest match.
            found = synchronized(backend.state) { backend.state.events.lastOrNull(match) }
            found != null
        }
        // Non-null here, because awaitTrue returns only after found has been set.
        return found!!
    }
}
