/*
 * Completes a new account's profile gate through the UI — nickname, country search, occupation and
 * usage scenario — then checks what the server stored. Each sub-page is entered from profile/edit
 * and must return there before the next step starts.
 */
package com.example.dymestyandroid.account

import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A new account opens on the profile gate; completing it goes to main and stores it on the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class ProfileJobTest {
    /**
     * profileCompleted = 0 makes the app open on the profile gate instead of main.
     */
    @get:Rule val app = AccountApp(profileCompleted = 0)

    @Test
    fun completeTheProfile() {
        app.awaitRoute("profile/edit")
        app.click(app.str(R.string.profile_nickname))
        app.awaitRoute("profile/edit/nickname")
        app.type("Ada L")
        app.click(app.str(R.string.common_submit))
        app.awaitRoute("profile/edit")

        app.click(app.str(R.string.profile_country))
        app.awaitRoute("profile/edit/country")
        // Typing part of the name filters the list so "Germany" can be tapped.
        app.type("Germ")
        app.click("Germany")
        app.awaitRoute("profile/edit")

        app.click(app.str(R.string.profile_occupation))
        // The occupation is chosen in place, without a route change.
        app.click(app.str(R.string.profile_teacher))

        app.click(app.str(R.string.use_situation))
        app.awaitRoute("profile/edit/usage-scenarios")
        app.click(app.str(R.string.lesson_prep))
        app.click(app.str(R.string.common_save))
        app.awaitRoute("profile/edit")

        app.click(app.str(R.string.go_to_home))
        app.awaitRoute("main")
        val me = app.state.users[app.user.id]!!
        assertEquals("Ada L", me.nickname)
        // The server stores the country as "de", while the screen showed "Germany".
        assertEquals("de", me.country)
        assertEquals("Teacher", me.occupation)
        // Lesson prep must be saved as the only scenario, under key 2.
        assertEquals(listOf(2), me.usageScenarios.keys.toList())
        // Going home must mark the profile complete on the server.
        assertEquals(1, me.profileCompleted)
    }
}
