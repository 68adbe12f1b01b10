/*
 * Walks the help and settings pages of a signed-in app: the user guide list and one article, the
 * FAQ opening a WebView, the About page's version text, and switching the app language. Checks
 * read the screen, the WebView shadow's last loaded URL and the package manager's version name.
 * The language test also checks the LocaleManager and the configs the backend stored for the user.
 */
package com.example.dymestyandroid.account

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.LocaleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings and help: user guide, FAQ page, about us, app language. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp-mdpi")
class HelpJobTest {
    @get:Rule val app = AccountApp()

    @Test
    fun userGuideListAndDetail() {
        app.click(app.str(R.string.home_user_guide))
        app.awaitRoute("userGuide")
        app.click("Pair your glasses")
        app.await("Turn the glasses on")
        app.await("Hold the button on the right arm")
    }

    /**
     * Depth-first search from the decor view. It returns the view itself if it is a WebView;
     * otherwise it returns the first WebView among a ViewGroup's children in index order, or null.
     */
    private fun webView(v: View = app.compose.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun faqOpensTheSupportPage() {
        app.tab(2)
        app.click(app.str(R.string.profile_faq))
        // Both must hold, because the WebView can load its URL after the route has already changed
        // to one starting with "webview".
        app.until { app.route?.startsWith("webview") == true && webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(webView()!!).lastLoadedUrl
        // The expected prefix is the configured base URL with trailing slashes trimmed, plus
        // "/FAQ". Passing url as the message shows the actual value on failure.
        assertTrue(url, url.startsWith(com.example.dymestyandroid.config.ApiConfig.baseUrl.trimEnd('/') + "/FAQ"))
    }

    @Test
    fun aboutUsShowsTheVersion() {
        app.tab(2)
        app.click(app.str(R.string.profile_about_us))
        val info = app.compose.activity.packageManager.getPackageInfo(app.compose.activity.packageName, 0)
        // versionName can be null; orEmpty then makes the expected text just "v".
        app.until { app.texts().contains("v" + info.versionName.orEmpty()) }
    }

    @Test
    fun switchTheAppLanguage() {
        app.tab(2)
        app.click(app.str(R.string.profile_settings))
        app.click(app.str(R.string.settings_language_settings))
        app.click("Deutsch")
        // First the locally stored language must switch to DE.
        app.until { LocaleManager.getCurrentLanguage(app.backend.context) == LocaleManager.AppLanguage.DE }
        // Then the choice must also reach the server: any of the user's personal configs has JSON
        // containing "de".
        app.until { app.state.users[app.user.id]!!.personalConfigs.values.any { "de" in it.configJson } }
    }
}
