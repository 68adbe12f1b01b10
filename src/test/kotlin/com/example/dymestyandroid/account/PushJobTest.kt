/*
 * Hands FCM-shaped intents straight to the app's messaging service and checks what
 * NotificationManager holds. push creates a fresh service, passes it a RECEIVE intent with the
 * given extras, then idles the main looper so anything posted there runs. One test grants
 * POST_NOTIFICATIONS first and expects a single notification carrying the push's title and body.
 * The other sends a notification push before the grant and a data-only push after it, and expects
 * none.
 */
package com.example.dymestyandroid.account

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.RennorioFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FCM hands a push to the app's messaging service, which shows it as a notification. */
@RunWith(RobolectricTestRunner::class)
class PushJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg extras: Pair<String, String>) {
        // Each push gets a newly created service instance.
        val service = Robolectric.buildService(RennorioFirebaseMessagingService::class.java).create().get()
        // handleIntent is the entry point of FirebaseMessagingService; the extras use FCM's intent
        // keys.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(bundleOf(*extras)))
        // Runs anything the service posted to the main looper before the caller checks
        // notifications.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPushIsShown() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("gcm.n.e" to "1", "gcm.notification.title" to "Meeting soon", "gcm.notification.body" to "Starts in 5 minutes", "google.message_id" to "m1")
        val n = posted.single()
        assertEquals("Meeting soon", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts in 5 minutes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun nothingIsShownWithoutPermissionOrText() {
        // This push is sent while the permission is still missing.
        push("gcm.n.e" to "1", "gcm.notification.title" to "Meeting soon", "gcm.notification.body" to "Starts in 5 minutes")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("type" to "ping", "google.message_id" to "m2") // data only, nothing to show
        // Neither push may have produced a notification.
        assertEquals(0, posted.size)
    }
}
