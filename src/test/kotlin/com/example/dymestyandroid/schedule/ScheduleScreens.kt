package com.example.dymestyandroid.schedule

import android.app.Application
import android.os.Looper
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.schedule.cloud.clearListOrphanUpsertGrace
import com.example.dymestyandroid.schedule.cloud.clearPostDeleteUpsertSuppress
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.testing.DeviceCalendar
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The schedule tests' start: the backend replacement, the phone's calendar (one local calendar),
 * a signed-in user, then MainActivity on `main`. [openSchedule] taps the home card.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class ScheduleApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val backend = BackendRule()
    var localCalendarId = -1L
    lateinit var user: User
    private val signedIn = object : ExternalResource() {
        override fun before() {
            // A new process: the cloud sync's in-memory holds (orphan grace, post-delete) are empty.
            clearListOrphanUpsertGrace()
            clearPostDeleteUpsertSuppress()
            localCalendarId = DeviceCalendar.install(app)
            // preferencesDataStore keeps one store per process: the last test's mail bindings would stay.
            runBlocking { UserPrefs.clear(app) }
            user = backend.signIn()
        }
    }
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    val rules: RuleChain = RuleChain.outerRule(backend).around(signedIn).around(compose)

    fun string(id: Int): String = app.getString(id)

    /** Taps a node; the app's click debounce counts from boot, which Robolectric starts near 0. */
    fun tap(node: androidx.compose.ui.test.SemanticsNodeInteraction) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        node.performClick()
        compose.waitForIdle()
    }

    fun openSchedule() {
        waitForText(string(R.string.home_schedule_assistant))
        tap(compose.onNodeWithText(string(R.string.home_schedule_assistant)).performScrollTo())
        waitFor { compose.onAllNodesWithTag("schedule_task_list").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Saves the add/edit sheet and waits until it closes. */
    fun save() {
        tap(compose.onNodeWithText(string(R.string.common_save)))
        waitFor { compose.onAllNodesWithText(string(R.string.common_save)).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
    }

    /** Waits for [condition]; the main looper runs meanwhile, as on a phone (callbacks posted to it, e.g. MSAL's). */
    fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitForText(text: String, timeout: Long = 10_000) =
        waitFor(timeout) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Adds an event to the local calendar as another app would; its id. */
    fun deviceEvent(title: String, day: LocalDate, hour: Int, calendarId: Long = localCalendarId): Long {
        val start = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, start + 3_600_000L)
            put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
        }
        return app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
    }

    /** Live events of the device calendar: title to reminder minutes (null when none). */
    fun deviceEvents(): Map<String, Int?> {
        val out = LinkedHashMap<String, Int?>()
        app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf("_id", "title"), "deleted = 0", null, null)!!.use { c ->
            while (c.moveToNext()) {
                val minutes = app.contentResolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf("minutes"), "event_id = ?", arrayOf(c.getLong(0).toString()), null)!!
                    .use { r -> if (r.moveToFirst()) r.getInt(0) else null }
                out[c.getString(1)] = minutes
            }
        }
        return out
    }
}
