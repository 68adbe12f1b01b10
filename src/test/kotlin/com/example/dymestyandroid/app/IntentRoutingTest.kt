/*
 * Starts MainActivity by hand with Robolectric.buildActivity, feeds it intents, and watches which
 * route NavControllerHolder's controller reaches. The rule chain runs BackendRule first, then
 * signs the user in, then applies the compose rule, so every activity starts signed in.
 * createEmptyComposeRule fits because the test, not the rule, launches the activity. Each wait
 * gives up after ten seconds.
 */
package com.example.dymestyandroid.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.service.TranslationProgressNotifier
import com.example.dymestyandroid.testing.BackendRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity opens what its intents carry: the assistant's deep link, a notification's TARGET_ROUTE. */
@RunWith(RobolectricTestRunner::class)
class IntentRoutingTest {
    private val backend = BackendRule()
    /**
     * Signs in before the test body builds the activity, so the activity starts signed in.
     */
    private val signedIn = object : ExternalResource() {
        override fun before() { backend.signIn() }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(signedIn).around(compose)

    private fun route() = NavControllerHolder.navController?.currentDestination?.route

    @Test
    fun deepLinkAndNotificationOpenTheirPages() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The deep link is the activity's launch intent itself, handled during setup.
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("rennorio://assistant/intelligent")),
        ).setup()
        compose.waitUntil(10_000) { route() == "assistant" }

        // The notification is posted through the app's own notifier, so the test checks the intent
        // that notifier builds.
        TranslationProgressNotifier.showTranslationInProgress(app, "English", "French", SystemClock.elapsedRealtime())
        // The shadow NotificationManager returns the posted notification by its id.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(TranslationProgressNotifier.NOTIFICATION_ID)
        // The saved intent behind the notification's PendingIntent is handed to the running
        // activity through newIntent.
        activity.newIntent(shadowOf(posted.contentIntent).savedIntent)
        compose.waitUntil(10_000) { route() == "translation" }
    }

    @Test
    fun aTargetRouteTheAppNeverSendsIsNotOpened() {
        // A launch with no extras lands on main.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntil(10_000) { route() == "main" }
        // Another app names the in-app browser with its own page; then the schedule card's route.
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_ROUTE, "webview?title=Pay&url=https%3A%2F%2Fexample.org"))
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_ROUTE, "schedule"))
        compose.waitUntil(10_000) { route() == "schedule" }
        // main being the previous entry shows the webview route was never pushed beneath schedule.
        assertEquals("main", NavControllerHolder.navController?.previousBackStackEntry?.destination?.route)
    }
}
