/*
 * Runs the same profile-tab flows as the membership tests, but with ShadowPlayBilling named in
 * @Config. As a result, the app's BillingClient is a PlayStoreClient that sells at once and
 * records each sale in the backend ledger. Each test then waits until app.billing shows what the
 * app's verify step granted.
 */
package com.example.dymestyandroid.billing

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Buying through a Play store that answers paid (test code: [ShadowPlayBilling]); the app's own verify step. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = [ShadowPlayBilling::class])
class PlayPurchaseTest {
    private val app = SignedInApp()
    @get:Rule val rules = app.rules
    private val compose get() = app.compose

    @Test
    fun subscribingToAPlanVerifiesIt() {
        compose.openProfileTab()
        compose.click(compose.str(R.string.profile_membership))
        compose.waitText("$99.99")
        compose.click(compose.str(R.string.membership_subscribe))
        compose.await { app.billing.tierOf(app.user.id) == "VIP" }
        // Subscribing from the plan screen without choosing a plan buys the yearly VIP base plan.
        assertEquals("com-rennorio-vip-year", app.billing.activeOf(app.user.id)!!.pkg.basePlanId)
    }

    @Test
    fun buyingAnHourPackAddsRecordingTime() {
        compose.openProfileTab()
        // The hour-pack sheet opens from a node found by its content description.
        compose.onNodeWithContentDescription(compose.str(R.string.extra_plan_title)).performClick()
        compose.waitText("$2.99")
        compose.click(compose.str(R.string.extra_plan_recharge_now))
        // One hour pack adds 3600 seconds for this user.
        compose.await { app.billing.extraSeconds[app.user.id] == 3600L }
        // Verified, then consumed in Play, and the sheet closes.
        compose.await { PlayStore.owned.isEmpty() && compose.str(R.string.extra_plan_recharge_now) !in compose.texts() }
    }
}
