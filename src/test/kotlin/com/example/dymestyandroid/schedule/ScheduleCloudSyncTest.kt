package com.example.dymestyandroid.schedule

import android.database.sqlite.SQLiteDatabase
import android.provider.CalendarContract.Events
import androidx.room.RoomDatabase
import com.example.dymestyandroid.data.schedule.SchedulePipelineDatabase
import com.example.dymestyandroid.data.schedule.SchedulePipelineStore
import com.example.dymestyandroid.data.schedule.ScheduleUplinkSpoolEntity
import com.example.dymestyandroid.schedule.cloud.ScheduleAndroidSource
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

    @Test
    fun aSpoolFileLeftAtTheDeclaredVersionOpensWithItsPendingUplinks() = runBlocking {
        // A new process each time: the spool singleton is let go, so the next call opens the file again.
        fun reopen() = SchedulePipelineDatabase::class.java.getDeclaredField("INSTANCE")
            .apply { isAccessible = true; (get(null) as? RoomDatabase)?.close(); set(null, null) }
        reopen()
        SchedulePipelineStore.insertUplink(s.app, ScheduleUplinkSpoolEntity(userUid = s.user.id, localOpSeq = 1, eventId = 5, opJson = "{}"))
        reopen()
        // The file as the app's schema version 3 leaves it.
        SQLiteDatabase.openDatabase(s.app.getDatabasePath("schedule_pipeline.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.version = 3 }

        assertEquals(listOf(1L), SchedulePipelineStore.listUplinks(s.app, s.user.id).map { it.localOpSeq })
    }

    @Test
    fun aGoogleSchedulePulledFromTheServerKeepsItsSourceIdOnThePhone() {
        val server = s.backend.backend.state.schedules()
        val at11 = LocalDate.now().atTime(11, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val row = server.put(s.user.id, "google-1", "Design review", at11, at11 + 1_800_000L, sourceType = "GOOGLE")
        synchronized(s.backend.backend.state) { row.sourceId = "google:evt-1" }
        s.openSchedule()
        s.waitForText("Design review")
        s.waitFor { runBlocking { schedulePrefs(s.app).syncSinceVersion } == server.maxChangeSeq(s.user.id) }
        // The phone's row carries the source in its marker; read back it is the server's id again.
        val marker = s.app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.CUSTOM_APP_URI), "title = ?", arrayOf("Design review"), null)!!
            .use { c -> c.moveToFirst(); c.getString(0) }
        assertEquals("GOOGLE" to "google:evt-1", ScheduleAndroidSource.sourcePair(1L, null, null, marker))
    }
}
