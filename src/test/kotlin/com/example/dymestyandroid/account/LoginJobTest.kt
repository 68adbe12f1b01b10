/*
 * Signs in from a signed-out app against the backend replacement. It covers e-mail and password
 * (right and wrong), Google, registration with a mailed code, and password reset. account seeds a
 * server-side user, and fillCodeForm drives the form shared by register and reset using the code
 * the backend generated. Results are checked in the stored UserPrefs user, backend sessions and
 * passwords, the route and the latest toast.
 */
package com.example.dymestyandroid.account

import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.shadows.ShadowToast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class LoginJobTest {
    /**
     * signedIn = false: nothing is stored before launch, so every test starts from the login
     * screen.
     */
    @get:Rule val app = AccountApp(signedIn = false)

    /**
     * Login is tapped before and after Agree, so the flow expects the agreement prompt between the
     * two taps.
     */
    private fun logInWith(password: String) {
        app.click(app.str(R.string.auth_login_with_email))
        app.type("bo@example.org", password)
        app.click(app.str(R.string.auth_login_button))
        app.click(app.str(R.string.app_agree))
        app.click(app.str(R.string.auth_login_button))
    }

    @Test
    fun signInWithEmailAndPassword() {
        val bo = app.account()
        logInWith("secret-12")
        app.awaitRoute("main")
        // The device must store the same id the server gave this account.
        assertEquals(bo.id, app.storedUser()?.id)
        // Exactly one session must exist for it on the server.
        assertEquals(1, app.state.sessions.values.count { it.uid == bo.id })
    }

    @Test
    fun wrongPasswordStaysOnLogin() {
        app.account()
        logInWith("wrong-pass")
        // Makes sure the login request actually reached the backend before the toast is checked.
        app.until { app.backend.backend.requests.any { it.path == "/api/user/login" } }
        app.until { ShadowToast.getTextOfLatestToast() == "Incorrect email or password" }
        // A failed login must neither navigate nor store a user.
        assertEquals("login", app.route)
        assertEquals(null, app.storedUser())
    }

    @Test
    fun signInWithGoogle() {
        app.click(app.str(R.string.auth_login_with_google))
        app.click(app.str(R.string.app_agree))
        app.click(app.str(R.string.auth_login_with_google))
        // The Google account is new on the server, so the app opens the profile gate rather than
        // main.
        app.awaitRoute("profile/edit")
        val google = app.state.userByEmail("google.user@example.com")!!
        assertEquals(google.id, app.storedUser()?.id)
    }

    /** Fills the shared register / forgot-password form: e-mail, send, the mailed code, password twice. */
    private fun fillCodeForm(email: String, password: String) {
        app.type(email)
        app.click(app.str(R.string.common_send))
        app.until { app.state.lastEmailCode(email) != null }
        // The empty string leaves the e-mail field as typed; then come the mailed code, the
        // password and its repeat.
        app.type("", app.state.lastEmailCode(email)!!, password, password)
    }

    @Test
    fun registerWithEmailCode() {
        app.click(app.str(R.string.auth_login_with_email))
        app.click(app.str(R.string.auth_tap_to_register))
        fillCodeForm("cy@example.org", "newpass-34")
        app.clickLeftOf("I have read") // the agreement's check box, drawn left of its text
        app.click(app.str(R.string.common_confirm))
        app.awaitRoute("profile/edit")
        val cy = app.state.userByEmail("cy@example.org")!!
        assertEquals("newpass-34", cy.password)
        assertEquals(cy.id, app.storedUser()?.id)
    }

    @Test
    fun forgotPasswordSetsANewOne() {
        val bo = app.account()
        app.click(app.str(R.string.auth_login_with_email))
        app.click(app.str(R.string.auth_forgot_password))
        fillCodeForm("bo@example.org", "fresh-pass-9")
        app.click(app.str(R.string.common_confirm))
        // Polls the StubUser that account() put into state.users.
        app.until { bo.password == "fresh-pass-9" }
    }
}
