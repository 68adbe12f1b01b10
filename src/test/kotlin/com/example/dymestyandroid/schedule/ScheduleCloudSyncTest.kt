package com.example.dymestyandroid.schedule

import com.example.dymestyandroid.schedule.cloud.schedulePrefs
import com.rennorio.stubs.backend.schedules
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class ScheduleCloudSyncTest {
    private val s = ScheduleApp()

    @get:Rule
    val rules: RuleChain = s.rules

    @Test
    fun pushesLocalEventsAndPullsServerSchedules() {
        val server = s.backend.backend.state.schedules()
        val today = LocalDate.now()
        val at10 = today.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        server.put(s.user.id, "other-device-1", "Standup", at10, at10 + 1_800_000L)
        s.deviceEvent("Dentist", today, 9)
        s.openSchedule()
        // Pull: the server's schedule is written to the phone's calendar and listed.
        s.waitForText("Standup")
        // Push: the phone's own event goes up.
        s.waitFor { server.of(s.user.id).any { it.title == "Dentist" && !it.deleted } }
        assertEquals(setOf("Dentist", "Standup"), s.deviceEvents().keys)
        // Sync state: the app's cursor stands at the server's last change.
        s.waitFor { runBlocking { schedulePrefs(s.app).syncSinceVersion } == server.maxChangeSeq(s.user.id) }
    }
}
