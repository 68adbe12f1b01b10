/*
 * Drives the signed-in account's profile-tab flows end to end against the backend replacement:
 * logout, trusted devices, password change, account deletion and a double tap on the deletion
 * confirm. Each test acts through AccountApp, and two private helpers reach profile entries and
 * the deletion submit. Assertions read the backend's state (sessions, users, login records, the
 * request log) as well as the screen.
 */
package com.example.dymestyandroid.account

import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The signed-in account's jobs, from the profile tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp-mdpi", shadows = [ShadowGoogleSignInClient::class])
class AccountJobTest {
    /**
     * With default arguments: a user signed in with profileCompleted 1 before the activity starts.
     */
    @get:Rule val app = AccountApp()

    private fun openFromProfile(entry: Int) {
        // Profile is bottom tab index 2 of 0..2.
        app.tab(2)
        // entry is a string resource id, resolved in the activity's locale before the click.
        app.click(app.str(entry))
    }

    /** Opens the delete-account page and submits once its countdown has run out. */
    private fun submitTheAccountDeletion() {
        openFromProfile(R.string.profile_security)
        app.click(app.str(R.string.profile_delete_account))
        // Waits for the navigation route named logoff before looking for the countdown.
        app.awaitRoute("logoff")
        // Up to 15 s. Both must hold: the submit label is shown, and no text containing "s)"
        // remains, which this helper takes as the countdown having run out.
        app.until(15_000) { app.shows(app.str(R.string.common_submit)) && !app.shows("s)") }
        app.click(app.str(R.string.common_submit))
    }

    @Test
    fun logOutFromSettings() {
        openFromProfile(R.string.profile_settings)
        app.click(app.str(R.string.settings_logout))
        // Logout must land on the login route.
        app.awaitRoute("login")
        // No user must stay in UserPrefs.
        assertNull(app.storedUser())
        // The server side is checked too: no session may remain for this user's id.
        assertEquals(0, app.state.sessions.values.count { it.uid == app.user.id })
    }

    @Test
    fun trustedDevicesListTheLogins() {
        openFromProfile(R.string.profile_devices)
        app.awaitRoute("trusted")
        // Passes only if the device name of this user's last login record appears on the trusted
        // page.
        app.await(app.state.loginRecords.last { it.uid == app.user.id }.device)
    }

    @Test
    fun changePassword() {
        openFromProfile(R.string.profile_security)
        app.click(app.str(R.string.profile_change_password))
        app.awaitRoute("change")
        // Send asks the backend to mail a code to the signed-in address.
        app.click(app.str(R.string.common_send))
        val email = app.user.email
        // The backend generates the code asynchronously, so the test polls until one exists for
        // this e-mail.
        app.until { app.state.lastEmailCode(email) != null }
        // The fields in order are the mailed code, the new password and its repeat.
        app.type(app.state.lastEmailCode(email)!!, "changed-77", "changed-77") // the e-mail is read-only here
        app.click(app.str(R.string.common_confirm))
        // Success is judged by the password the backend stored, not by the screen.
        app.until { app.state.users[app.user.id]!!.password == "changed-77" }
    }

    @Test
    fun deleteTheAccount() {
        submitTheAccountDeletion()
        // Submit opens a confirmation; Confirm sends the deletion.
        app.click(app.str(R.string.common_confirm))
        app.await(app.str(R.string.log_off_have))
        // The user record must be gone from the backend.
        assertNull(app.state.users[app.user.id])
        app.click(app.str(R.string.common_close))
        app.awaitRoute("login")
    }

    @Test
    fun aDoubleTapOnConfirmDeletesTheAccountOnce() {
        submitTheAccountDeletion()
        app.await(app.str(R.string.common_confirm))
        // Both taps land before the first request has gone out.
        app.compose.onAllNodesWithText(app.str(R.string.common_confirm))[0].performTouchInput { click(); click() }
        // The done message shows that the first request finished.
        app.await(app.str(R.string.log_off_have))
        // Exactly one deactivate request may reach the backend despite the two taps.
        assertEquals(1, app.backend.backend.requests.count { it.path == "/api/user/deactivate" })
    }
}
