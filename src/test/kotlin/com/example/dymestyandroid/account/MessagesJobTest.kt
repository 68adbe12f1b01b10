/*
 * Exercises the message centre with messages posted into the backend for the signed-in user. The
 * test opens a linked message, marks all read, then deletes one. Each step waits on both the
 * backend's message objects and the route or screen.
 */
package com.example.dymestyandroid.account

import com.example.dymestyandroid.R
import com.example.dymestyandroid.NavControllerHolder
import com.rennorio.stubs.backend.messages
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class MessagesJobTest {
    @get:Rule val app = AccountApp()

    /** The message centre lists the server's messages; a tap marks one read and opens its link; read all; delete. */
    @Test
    fun messageCentre() {
        val box = app.state.messages()
        val old = box.post(app.user.id, "Old news", "Delete me")
        // The extra JSON asks for an in-app browser, so tapping this message should lead to a
        // webview route.
        val link = box.post(app.user.id, "Link news", "Open me", extraJson = """{"url":"http://127.0.0.1/page","openIn":"in_app_browser"}""")
        app.clickDesc(app.str(R.string.home_message))
        app.awaitRoute("messages")
        app.click("Link news")
        app.until { link.isRead && app.route?.startsWith("webview") == true }
        // NavController must be used on the main thread, so the pop that returns to the list runs
        // there.
        app.compose.runOnUiThread { NavControllerHolder.navController!!.popBackStack() }

        // Only Old news is still unread after the link was opened, so the badge reads "1". An
        // exact match skips other texts that merely contain a 1.
        app.clickLeftOf("1", dx = 20f, substring = false) // the read-all icon, left of the unread badge
        app.until { old.isRead }

        app.longClick("Old news")
        app.clickDesc(app.str(R.string.app_delete))
        app.click(app.str(R.string.common_confirm))
        // One message must remain on the server.
        app.until { box.of(app.user.id).size == 1 }
        app.until { !app.shows("Old news") }
        // The remaining message must be the linked one.
        assertEquals(listOf(link), box.of(app.user.id))
    }
}
