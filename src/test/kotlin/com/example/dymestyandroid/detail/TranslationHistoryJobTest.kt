/*
 * Tests a translation detail page reached from a summary-ready push, on top of DetailFixture's
 * signed-in, online user. A push is given straight to a built RennorioFirebaseMessagingService,
 * and the posted notification is read through Robolectric's NotificationManager shadow. Its
 * content intent is then handed to MainActivity's onNewIntent. The test checks the page, asking
 * for a summary, and that a repeated push does not notify twice.
 */
package com.example.dymestyandroid.detail

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.RennorioFirebaseMessagingService
import com.example.dymestyandroid.navigation.SUMMARY_READY_TYPE_TRANSLATION
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A translation's detail page, opened as a user opens it from a summary-ready notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TranslationHistoryJobTest : DetailFixture() {
    /**
     * A getter, so each read lists the notifications posted so far.
     */
    private val notifications get() = shadowOf(backend.context.getSystemService(NotificationManager::class.java)).allNotifications

    /** FCM hands a summary-ready push to the messaging service. */
    private fun push(type: String, operationId: String) {
        // POST_NOTIFICATIONS is granted first, so the service is allowed to post a notification.
        shadowOf(backend.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val data = Bundle().apply { putString("type", type); putString("operationId", operationId) }
        // The service is built and created by Robolectric, and onMessageReceived is called
        // directly with the push's data.
        Robolectric.buildService(RennorioFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(data))
    }

    /** The push, then the user taps its notification (MainActivity gets it as a new intent). */
    private fun pushAndTap(type: String, operationId: String) {
        waitRoute("main")
        push(type, operationId)
        // The shadow of the notification's PendingIntent keeps the intent a tap would deliver.
        val tap = shadowOf(notifications.last().contentIntent).savedIntent
        // onNewIntent is protected, so it is reached through reflection.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        compose.runOnUiThread {
            val launch = compose.activity.intent
            onNewIntent.invoke(compose.activity, tap)
            // The launch intent is restored after the call, because the activity's intent would
            // otherwise be the tapped one.
            compose.activity.intent = launch // ActivityScenario knows its activity by the launch intent
        }
    }

    @Test
    fun aSummaryReadyPushOpensItsTranslation() {
        val h = cloudTranslation("Trip to Berlin", "Good morning everyone", "Guten Morgen zusammen")
        pushAndTap(SUMMARY_READY_TYPE_TRANSLATION, h.operationId)
        waitRoute("recordHistoryScreen/")
        waitText("Guten Morgen zusammen")
        // The route's historyId argument must be the id of the seeded translation.
        assertEquals(h.id, nav().currentBackStackEntry?.arguments?.getLong("historyId"))
    }

    @Test
    fun theTranslationGetsItsSummary() {
        val h = cloudTranslation("Trip to Berlin", "Good morning everyone", "Guten Morgen zusammen")
        pushAndTap(SUMMARY_READY_TYPE_TRANSLATION, h.operationId)
        waitText("Guten Morgen zusammen")
        // Clicks are repeated until the summary tab shows its get-summary button, because a click
        // during a transition can be lost.
        clickUntil(str(R.string.summary)) { str(R.string.get_summary) in texts() }
        // This loop stops only when the backend marks this history's summary as done.
        clickUntil(str(R.string.get_summary), 15_000) { h.summaryStatus == "done" }
        // The first non-blank line of the summary, with heading marks removed, must appear on the
        // page.
        waitText(h.summaryContent!!.lines().first { it.isNotBlank() }.trimStart('#', ' '), 15_000)
    }

    @Test
    fun aSummaryIsNotifiedOnce() {
        val h = cloudTranslation("Trip to Berlin", "Good morning everyone", "Guten Morgen zusammen")
        push(SUMMARY_READY_TYPE_TRANSLATION, h.operationId)
        push(SUMMARY_READY_TYPE_TRANSLATION, h.operationId)
        // Both pushes carry the same operation id, and only one notification may result.
        assertEquals(1, notifications.size)
    }
}
