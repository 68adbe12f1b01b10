package com.example.dymestyandroid.schedule

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.dymestyandroid.R
import com.google.android.gms.auth.api.signin.GoogleSignInStandIn
import com.microsoft.identity.client.MsalStandIn
import org.robolectric.Shadows.shadowOf
import com.rennorio.stubs.backend.calendars
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Binding a mail calendar (Outlook, Gmail) imports its events into the schedule; unbinding takes them away. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class MailCalendarTest {
    /**
     * ScheduleApp bundles the rules, the compose rule, the backend and the helper actions; its
     * RuleChain is exposed below as this class's rule.
     */
    private val s = ScheduleApp()

    @get:Rule
    val rules: RuleChain = s.rules

    @Test
    fun bindAnOutlookCalendarImportsItsEventsAndUnbindRemovesThem() {
        // MsalStandIn is used through a static account, so it is reset before that account is
        // read.
        MsalStandIn.reset()
        // Today at 14:00 local time in epoch milliseconds; the event runs one hour, so it ends
        // at14 + 3_600_000.
        val at14 = LocalDate.now().atTime(14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        s.backend.backend.state.calendars().addOutlookEvent(MsalStandIn.account!!, "Quarterly review", at14, at14 + 3_600_000L)
        s.openSchedule()
        s.tap(s.compose.onNodeWithContentDescription("addMailAccountButton"))
        s.waitForText("Outlook")
        s.tap(s.compose.onNodeWithText("Outlook"))
        // Back leaves the account menu and returns to the schedule, where the import shows up.
        s.compose.activity.onBackPressedDispatcher.onBackPressed()
        // Imported: on the phone's calendar (with its reminder) and on the day's list.
        s.waitForText("Quarterly review", 20_000)
        // The value stored for the imported Outlook event is 15.
        assertEquals(15, s.deviceEvents()["Quarterly review"])

        // Tapping "Outlook" while it is bound unbinds it, and the event must first leave the
        // phone's calendar.
        s.tap(s.compose.onNodeWithContentDescription("addMailAccountButton"))
        s.tap(s.compose.onNodeWithText("Outlook"))
        s.waitFor(20_000) { "Quarterly review" !in s.deviceEvents() }
        s.compose.activity.onBackPressedDispatcher.onBackPressed()
        // Only after going back is the day's list checked to be empty of the event.
        s.waitFor { s.compose.onAllNodesWithText("Quarterly review").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun bindingGmailThroughGooglesSignInImportsItsEvents() {
        // Today from 16:00 to 16:30, since 1_800_000 ms is 30 minutes.
        val at16 = LocalDate.now().atTime(16, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        s.backend.backend.state.calendars().addGoogleEvent(GoogleSignInStandIn.account!!, "Design sync", at16, at16 + 1_800_000L)
        s.openSchedule()
        bindGmail()
        s.waitForText("Design sync", 20_000)
        assertEquals(10, s.deviceEvents()["Design sync"])
    }

    @Test
    fun withGmailAndOutlookBothBoundBothCalendarsEventsStay() {
        MsalStandIn.reset()
        val at14 = LocalDate.now().atTime(14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Gmail's event runs 16:00 to 16:30 and Outlook's 14:00 to 15:00, so the two do not
        // overlap.
        s.backend.backend.state.calendars().addGoogleEvent(GoogleSignInStandIn.account!!, "Design sync", at14 + 7_200_000L, at14 + 9_000_000L)
        s.backend.backend.state.calendars().addOutlookEvent(MsalStandIn.account!!, "Quarterly review", at14, at14 + 3_600_000L)
        s.openSchedule()
        bindGmail()
        s.waitForText("Design sync", 20_000)
        s.tap(s.compose.onNodeWithContentDescription("addMailAccountButton"))
        s.tap(s.compose.onNodeWithText("Outlook"))
        s.compose.activity.onBackPressedDispatcher.onBackPressed()
        // The refresh with both bound keeps each source's events, on the phone and on the page.
        s.waitForText("Quarterly review", 20_000)
        // Both values are read in a fixed order, Gmail's then Outlook's, so each source keeps its
        // own number.
        assertEquals(listOf(10, 15), s.deviceEvents().let { listOf(it["Design sync"], it["Quarterly review"]) })
        s.waitForText("Design sync")
        // Unbinding Outlook leaves Gmail's.
        s.tap(s.compose.onNodeWithContentDescription("addMailAccountButton"))
        s.tap(s.compose.onNodeWithText("Outlook"))
        // After Outlook's event is gone, Gmail's must still be there with its 10.
        s.waitFor(20_000) { "Quarterly review" !in s.deviceEvents() }
        assertEquals(10, s.deviceEvents()["Design sync"])
    }

    /** Binds Gmail from the schedule's top bar and goes back to the schedule. */
    private fun bindGmail() {
        s.tap(s.compose.onNodeWithContentDescription("addMailAccountButton"))
        s.waitForText("Gmail")
        s.tap(s.compose.onNodeWithText("Gmail"))
        // Google's sign-in page answers the app's request (the stand-in picks the account).
        val activity = shadowOf(s.compose.activity)
        val request = activity.nextStartedActivityForResult
        val answer = GoogleSignInStandIn.answer(s.app, request.intent)
        activity.receiveResult(request.intent, answer.resultCode, answer.resultData)
        // A phone keeps one account store; Robolectric keeps one per context: the activity's gets the account too.
        AccountManager.get(s.compose.activity).addAccountExplicitly(Account(GoogleSignInStandIn.account!!, "com.google"), null, null)
        s.compose.activity.onBackPressedDispatcher.onBackPressed()
    }
}
