/*
 * Exercises the membership screens through SignedInApp, which supplies the rules, the compose
 * helpers, the signed-in user and the backend's billing state. No ShadowPlayBilling is named in
 * the config, so the app meets no Play store. Each test starts from the profile tab and checks the
 * outcome both on screen and in app.billing. A user who bought nothing reads as STANDARD there.
 */
package com.example.dymestyandroid.billing

import com.example.dymestyandroid.R
import com.rennorio.stubs.backend.RecordingFile
import com.rennorio.stubs.backend.recordings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The plans, the purchase guard and the membership detail, with no Play Store (as under Robolectric). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class MembershipJobsTest {
    private val app = SignedInApp()
    @get:Rule val rules = app.rules
    private val compose get() = app.compose

    @Test
    fun subscribingWithoutPlayStopsAtTheStore() {
        compose.openProfileTab()
        compose.click(compose.str(R.string.profile_membership))
        // The price text appearing shows the plans have loaded before anything is tapped.
        compose.waitText("$99.99")
        compose.click(compose.str(R.string.membership_subscribe))
        compose.await { ShadowToast.getTextOfLatestToast() != null }
        // Only the start of the toast is compared, since it may carry more text after the title.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(compose.str(R.string.billing_unavailable_title)))
        // The failed store attempt leaves the backend tier unchanged.
        assertEquals("STANDARD", app.billing.tierOf(app.user.id))
    }

    @Test
    fun thePurchaseGuardBlocksASecondPlan() {
        // A VIP monthly subscription already exists in the backend before the screens open.
        app.subscribed("com.rennorio.vip", "com-rennorio-vip-month")
        compose.openProfileTab()
        compose.click(compose.str(R.string.profile_membership))
        compose.waitText("$99.99")
        compose.click(compose.str(R.string.membership_upgrade))
        compose.waitText(compose.str(R.string.purchase_guard_title))
        // The guard stops the flow, so the backend still holds just the one subscription.
        assertEquals(1, app.billing.subscriptions.size)
    }

    @Test
    fun theDetailListsSubscriptionsAndUsage() {
        app.subscribed("com.rennorio.pro", "com-rennorio-pro-month")
        val uid = app.user.id
        // A recording is written straight into the backend's state for this user, keyed by
        // operation id op-1.
        app.backend.backend.state.recordings().files["op-1"] =
            RecordingFile(901, uid, "op-1", "Weekly sync.m4a", "recordings/$uid/901/a.m4a", "Default", 600, null, "en")
        compose.openProfileTab()
        // substring = true because the shown text only contains this string.
        compose.click(compose.str(R.string.profile_min_ai_transcription), substring = true)
        compose.waitText(compose.str(R.string.membership_package_pro))
        compose.click(compose.str(R.string.membership_detail_tab_deduction))
        // The usage tab lists the recording by its name without the .m4a extension.
        compose.waitText("Weekly sync")
    }

    @Test
    fun aVerifyTheServerRefusesChangesNothing() {
        // A purchase whose token the ledger never sold.
        val forged = playPurchase("com.rennorio.vip", "never-sold")
        val result = runBlocking {
            SubscriptionPurchaseHelper.completeSubscriptionPurchase(app.backend.context, app.user.id, forged, "com-rennorio-vip-month")
        }
        // The verify call returns a failed Result instead of throwing; its message starts with the
        // server's code in brackets.
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("[40016]"))
        assertEquals("STANDARD", app.billing.tierOf(app.user.id))
    }
}
