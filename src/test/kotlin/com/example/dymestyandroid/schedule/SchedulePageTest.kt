/*
 * Drives the schedule page end to end through one ScheduleApp. It seeds an event straight into the
 * device calendar, adds an event with a reminder, renames it, then deletes it. After each step it
 * checks both the visible list and the device calendar's live rows.
 */
package com.example.dymestyandroid.schedule

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.dymestyandroid.R
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class SchedulePageTest {
    /**
     * A new ScheduleApp for each test instance, so every test gets its own backend, calendar
     * provider and signed-in user.
     */
    private val s = ScheduleApp()

    /**
     * The chain runs in a fixed order: the backend starts, then sign-in, then the activity
     * launches.
     */
    @get:Rule
    val rules: RuleChain = s.rules

    @Test
    fun addEditAndDeleteAnEventWithAReminder() {
        val compose = s.compose
        // Inserted before the page opens, at 9:00 today and without a reminder row.
        val dentist = s.deviceEvent("Dentist", LocalDate.now(), 9)
        s.openSchedule()
        // Events per day: the day's event from the phone's calendar is listed.
        s.waitForText("Dentist")

        // Add: title, reminder one hour before the start (12:00), save.
        s.tap(compose.onNodeWithContentDescription("addScheduleButton"))
        compose.onNode(hasSetTextAction() and hasText(s.string(R.string.app_title))).performTextInput("Team lunch")
        // onNode needs exactly one match, so this relies on the sheet having a single switch,
        // which turns the reminder on.
        s.tap(compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)))
        s.tap(compose.onNodeWithTag("wheel_hour_prev"))
        s.tap(compose.onNodeWithText(s.string(R.string.confirm)))
        s.save()
        compose.onNodeWithText("Team lunch").assertExists()
        // The map values are reminder minutes. Dentist maps to null because deviceEvent writes no
        // Reminders row.
        assertEquals(mapOf("Dentist" to null, "Team lunch" to 60), s.deviceEvents())

        // Edit: the title.
        s.tap(compose.onNodeWithText("Team lunch"))
        s.tap(compose.onNodeWithTag("schedule_event_edit"))
        // The title field is found by the text it now holds, the saved title.
        compose.onNode(hasSetTextAction() and hasText("Team lunch")).performTextReplacement("Board lunch")
        s.save()
        compose.onNodeWithText("Board lunch").assertExists()
        // Only the titles are compared after the edit.
        assertEquals(setOf("Dentist", "Board lunch"), s.deviceEvents().keys)

        // Delete, confirmed.
        s.tap(compose.onNodeWithText("Board lunch"))
        s.tap(compose.onNodeWithTag("schedule_event_delete"))
        s.tap(compose.onNodeWithTag("schedule_event_delete_confirm"))
        // Deletion reaches the provider and the list asynchronously, so each is polled before the
        // final check.
        s.waitFor { "Board lunch" !in s.deviceEvents() }
        s.waitFor { compose.onAllNodesWithText("Board lunch").fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf("Dentist"), s.deviceEvents().keys)
    }
}
