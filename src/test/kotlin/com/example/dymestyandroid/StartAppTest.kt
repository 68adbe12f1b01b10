/*
 * Launches MainActivity under Robolectric with native graphics on a 360 by 640 dp mdpi screen,
 * with a backend rule around it. The test waits for Compose to settle and walks the unmerged
 * semantics tree to print every text. It then copies the window's pixels into a PNG and asserts
 * that the email-login entry exists. The RuleChain order matters: the backend must be running
 * before the compose rule starts the activity.
 */
package com.example.dymestyandroid

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.example.dymestyandroid.testing.BackendRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the app under Robolectric from MainActivity, with the backend replacement on
 * 127.0.0.1. It prints what the first screen shows and saves it as target/start/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartAppTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule wraps the inner one: the backend starts before the activity launches and
     * stops after it closes, so the app's first requests find it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun opensOnTheLoginScreen() {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        // The unmerged tree keeps each child's own text instead of folding it into a clickable
        // parent, so the dump lists every label.
        collectTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), texts)
        println("First screen shows:\n" + texts.joinToString("\n") { "  $it" })

        val activity = compose.activity
        val view = activity.window.decorView
        // The bitmap takes the decor view's size; at mdpi one dp is one pixel, so these qualifiers
        // give about 360 by 640 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The glass effects use RuntimeShader, which only hardware rendering draws.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // -1 means the callback has not run yet, since PixelCopy result codes are zero or
        // positive.
        var copied = -1
        PixelCopy.request(activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        // The callback goes through a main-looper Handler, and Robolectric's main looper only runs
        // it when idled, so this must come before the check.
        shadowOf(Looper.getMainLooper()).idle()
        check(copied == PixelCopy.SUCCESS) { "PixelCopy failed: $copied" }
        // The relative path resolves against the test's working directory; missing parent folders
        // are created first.
        val out = File("target/start/first-screen.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value 100 does not change the output.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${out.absolutePath}")

        // The label is read through getString, so the check follows whatever locale the activity
        // resolved.
        compose.onNodeWithText(activity.getString(R.string.auth_login_with_email)).assertExists()
    }

    /**
     * Walks the tree depth-first in pre-order. For each node it adds the text, then any editable
     * field tagged [field], then content descriptions tagged [image], before visiting the
     * children. The list therefore follows the tree's order.
     */
    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] ${it.text}" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[image] $it" }
        node.children.forEach { collectTexts(it, out) }
    }
}
