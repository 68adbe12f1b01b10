package com.example.dymestyandroid

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import java.util.Locale

/**
 * Every channel below uses IMPORTANCE_HIGH and public lock-screen visibility, and they differ only
 * in id, sound and vibration.
 */
object ReminderPushNotificationChannels {
    /** Channels are deleted and recreated while the stored schema is below this value. */
    private const val CHANNEL_SOUND_SCHEMA = 5

    /**
     * Every channel id carries the schema: a deleted channel created again under its old id gets
     * its old settings (sound included) back, so a rebuild must create new ids.
     */
    private const val CHANNEL_ID_SUFFIX = "_v$CHANNEL_SOUND_SCHEMA"

    const val MESSAGE_CHANNEL_ID = "message_channel$CHANNEL_ID_SUFFIX"
    const val REMINDER_CHANNEL_ID = "reminder_channel$CHANNEL_ID_SUFFIX"
    const val REMINDER_SILENT_CHANNEL_ID = "reminder_channel_silent$CHANNEL_ID_SUFFIX"
    const val REMINDER_DISPLAY_CHANNEL_ID = "reminder_channel_display$CHANNEL_ID_SUFFIX"

    /** Fallback raw sound when a push `sound` value matches none of [REMINDER_SOUND_RESOURCE_NAMES]. */
    const val DEFAULT_SOUND_RESOURCE_NAME = "reminder_sound_en"

    /** Bundled raw reminder sounds, one per language; each names its own channel ([soundChannelId]). */
    val REMINDER_SOUND_RESOURCE_NAMES: List<String> = listOf(
        "reminder_sound_de", // de
        "reminder_sound_en", // en
        "reminder_sound_es", // es
        "reminder_sound_fr", // fr
        "reminder_sound_it", // it
    )

    private const val PREFS_NAME = "rennorio_reminder_push"
    private const val PREF_CHANNEL_SOUND_SCHEMA = "reminder_channel_sound_schema"
    /** The channel id of the bundled sound [soundResourceName]. */
    fun soundChannelId(soundResourceName: String): String = soundResourceName + CHANNEL_ID_SUFFIX

    /**
     * Installs push notification channels, first rebuilding them if the stored schema is outdated.
     */
    fun install(app: Application) {
        // Old channels are deleted first; they cannot be reused, because creating a channel whose
        // id already exists (or was deleted) does not replace the sound it was first created with.
        ensureChannelsRebuiltIfNeeded(app)
        createReminderChannels(app)
    }

    /**
     * Resolves a channel id from a push `sound` value (resource basename or legacy channel id).
     */
    fun resolveChannelId(soundOrChannelId: String?): String {
        val normalized = normalizeSoundName(soundOrChannelId) ?: return REMINDER_CHANNEL_ID
        // Blank input, legacy ids and unknown sounds all map to REMINDER_CHANNEL_ID, including
        // "reminder_channel_silent", which normalizes to itself but is not in the list.
        return REMINDER_SOUND_RESOURCE_NAMES.firstOrNull { it == normalized }?.let(::soundChannelId)
            ?: REMINDER_CHANNEL_ID
    }

    /**
     * Normalize push `sound` to a bundled raw basename (`reminder_sound_en`), defaulting to English.
     */
    fun resolveSoundResourceName(soundOrChannelId: String?): String {
        val normalized = normalizeSoundName(soundOrChannelId) ?: return DEFAULT_SOUND_RESOURCE_NAME
        return REMINDER_SOUND_RESOURCE_NAMES.firstOrNull { it == normalized }
            ?: DEFAULT_SOUND_RESOURCE_NAME
    }

    /** Strips any path and file extension and lowercases the rest; blank input yields null. */
    fun normalizeSoundName(raw: String?): String? {
        // For example, " sounds/Reminder_Sound_DE.mp3 " becomes "reminder_sound_de", and "a.b.wav"
        // becomes "a.b" because only the last extension is dropped.
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return trimmed.substringAfterLast('/')
            .let { if (it.contains('.')) it.substringBeforeLast('.') else it }
            .lowercase(Locale.ROOT)
    }

    private fun createReminderChannels(app: Application) {
        val mgr = app.getSystemService(NotificationManager::class.java)!!
        val channelName = app.getString(com.example.dymestyandroid.R.string.notification_channel_reminder)
        val messageChannelName = app.getString(com.example.dymestyandroid.R.string.notification_channel_message)

        mgr.createNotificationChannel(buildMessageChannel(app, messageChannelName))

        for (soundName in REMINDER_SOUND_RESOURCE_NAMES) {
            mgr.createNotificationChannel(
                buildChannel(app, soundName, channelName),
            )
        }

        // This plays the same English sound as "reminder_sound_en" but is a separate channel, so
        // the user can adjust it on its own.
        mgr.createNotificationChannel(
            buildChannel(app, DEFAULT_SOUND_RESOURCE_NAME, channelName, REMINDER_CHANNEL_ID),
        )
        mgr.createNotificationChannel(buildSilentChannel(app, channelName))
        mgr.createNotificationChannel(buildDisplayChannel(app, channelName))
    }

    private fun buildMessageChannel(
        app: Application,
        channelName: String,
    ): NotificationChannel {
        val alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        return NotificationChannel(MESSAGE_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(alertUri, attrs)
            enableLights(true)
            enableVibration(true)
            setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
    }

    private fun buildChannel(
        app: Application,
        soundResourceName: String,
        channelName: String,
        channelId: String = soundChannelId(soundResourceName),
    ): NotificationChannel {
        // The basename must match a file in res/raw, or the channel has no playable sound.
        val soundUri = Uri.parse("android.resource://${app.packageName}/raw/$soundResourceName")
        // Reminders use alarm usage, while the message channel uses notification usage.
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        return NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(soundUri, attrs)
            enableLights(true)
            enableVibration(true)
            setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
    }

    private fun buildDisplayChannel(
        app: Application,
        channelName: String,
    ): NotificationChannel {
        return NotificationChannel(REMINDER_DISPLAY_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null)
            enableLights(true)
            enableVibration(true)
            setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
    }

    private fun buildSilentChannel(
        app: Application,
        channelName: String,
    ): NotificationChannel {
        // This channel has no sound and no vibration but still pops up at high importance. The
        // display channel differs from it only by vibrating.
        return NotificationChannel(REMINDER_SILENT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null)
            enableLights(true)
            enableVibration(false)
            setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
    }

    private fun ensureChannelsRebuiltIfNeeded(app: Application) {
        val mgr = app.getSystemService(NotificationManager::class.java)!!
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedSchema = prefs.getInt(PREF_CHANNEL_SOUND_SCHEMA, 0)
        // A missing key reads as 0, so a first install always runs the rebuild. Once the schema is
        // current, channels are left as the user last adjusted them.
        if (storedSchema >= CHANNEL_SOUND_SCHEMA) return

        // These deletes drop the old ids of every channel that createReminderChannels creates:
        // without a suffix (up to schema 4) and with the stored schema's suffix.
        val currentIds = listOf(
            MESSAGE_CHANNEL_ID,
            REMINDER_CHANNEL_ID,
            REMINDER_SILENT_CHANNEL_ID,
            REMINDER_DISPLAY_CHANNEL_ID,
        ) + REMINDER_SOUND_RESOURCE_NAMES.map(::soundChannelId)
        for (id in currentIds) {
            val baseId = id.removeSuffix(CHANNEL_ID_SUFFIX)
            mgr.deleteNotificationChannel(baseId)
            mgr.deleteNotificationChannel("${baseId}_v$storedSchema")
        }

        // This is written only after all deletes have run, so an install that stops early repeats
        // the rebuild next time.
        prefs.edit { putInt(PREF_CHANNEL_SOUND_SCHEMA, CHANNEL_SOUND_SCHEMA) }
    }
}
