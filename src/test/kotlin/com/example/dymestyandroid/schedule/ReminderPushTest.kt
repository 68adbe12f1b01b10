/*
 * Calls the app's messaging service directly with a RemoteMessage built from data pairs, then
 * reads what Robolectric's notification manager and media player shadows recorded. push registers
 * media info for each of the five language reminder sounds so a player can load any of them, and
 * it captures the shadow of the player the service creates, mapping its source resource id back to
 * a resource name. The tests check the posted channel and title, the sound chosen for a language,
 * the English fallback, the effect of a denied notification permission, and the clearing of an
 * older channel's sound.
 */
package com.example.dymestyandroid.schedule

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.ReminderPushNotificationChannels
import com.example.dymestyandroid.RennorioFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A schedule reminder pushed by FCM: FCM hands it to the app's messaging service. */
@RunWith(RobolectricTestRunner::class)
class ReminderPushTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Delivers a data push; the notification posted and the raw sound played (null when none). */
    private fun push(vararg data: Pair<String, String>): Pair<android.app.Notification?, String?> {
        // Reset on each call, so a null result means this push created no MediaPlayer.
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        for (name in listOf("de", "en", "es", "fr", "it")) {
            val res = app.resources.getIdentifier("reminder_sound_$name", "raw", app.packageName)
            // MediaInfo(1_000, 0) gives each sound a one-second duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$res"), ShadowMediaPlayer.MediaInfo(1_000, 0))
        }
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        // create() runs the service's onCreate before the message is delivered by hand.
        Robolectric.buildService(RennorioFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
        // Idling the main looper runs any work the service posted before the results are read.
        shadowOf(Looper.getMainLooper()).idle()
        val nm = app.getSystemService(NotificationManager::class.java)
        // The last notification overall, not only one from this push: a push that posts nothing
        // still returns an earlier notification.
        val posted = shadowOf(nm).allNotifications.lastOrNull()
        return posted to player?.let { app.resources.getResourceEntryName(it.sourceResId) }
    }

    @Test
    fun aReminderPushShowsTheNotificationAndPlaysItsLanguagesSound() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The sound "reminder_sound_de.wav" is expected to play the raw resource
        // reminder_sound_de, without its extension.
        val (posted, sound) = push("scheduleId" to "42", "title" to "Standup", "body" to "in 10 minutes", "sound" to "reminder_sound_de.wav")
        assertEquals("Standup", shadowOf(posted!!).contentTitle)
        assertEquals(ReminderPushNotificationChannels.REMINDER_DISPLAY_CHANNEL_ID, posted.channelId)
        assertEquals("reminder_sound_de", sound)
    }

    @Test
    fun anUnknownSoundFallsBackToEnglishAndWithoutPermissionNothingIsPosted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The unknown name "chime" falls back to reminder_sound_en.
        assertEquals("reminder_sound_en", push("type" to "SCHEDULE_REMINDER", "body" to "Dentist", "sound" to "chime").second)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (posted, sound) = push("scheduleId" to "43", "body" to "Lunch")
        // With the permission denied, the last notification is still the earlier "Dentist" one
        // rather than "Lunch", and no player was created, so sound is null.
        assertEquals("Dentist", shadowOf(posted!!).contentText)
        assertEquals(null, sound)
    }

    @Test
    fun afterAnUpdateFromAnOlderChannelSchemaTheReminderChannelLosesItsOldSound() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The display channel as an older version left it: with a sound, under the stored schema 3.
        nm.createNotificationChannel(NotificationChannel("reminder_channel_display", "Reminder", NotificationManager.IMPORTANCE_HIGH))
        nm.getNotificationChannel("reminder_channel_display").setSound(Uri.parse("content://old/sound"), null)
        app.getSharedPreferences("rennorio_reminder_push", 0).edit().putInt("reminder_channel_sound_schema", 3).commit()
        ReminderPushNotificationChannels.install(app)

        val posted = push("scheduleId" to "44", "body" to "Gym").first!!
        // Checked on the channel the pushed notification actually used: after install and a push,
        // it has no sound.
        assertEquals(null, nm.getNotificationChannel(posted.channelId).sound)
    }
}
