package com.example.dymestyandroid.ble

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.blebridge.ble.BleConnectionManager
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    private val backend = BackendRule()
    private val rig = BleRig()
    private val signedIn = object : ExternalResource() { override fun before() { backend.signIn() } }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(rig).around(signedIn).around(compose)

    @Test
    fun explore() {
        rig.until(compose) { NavControllerHolder.navController?.currentDestination?.route == "main" }
        try { rig.until(compose, 15_000) { rig.glasses.connectedLinks() > 0 && rig.glasses.received.size > 3 } } catch (e: Throwable) { println("no link") }
        println("RECEIVED " + rig.glasses.received.map { it.first })
        println("BCM connected=" + BleConnectionManager.isConnected())
        println(rig.screen(compose))
    }
}
