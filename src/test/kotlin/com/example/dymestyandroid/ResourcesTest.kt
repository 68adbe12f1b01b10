/*
 * Checks that resource ids are pinned. Under Robolectric with a plain Application, each test
 * compares generated R constants with fixed hex ids. It then has the runtime resource table
 * resolve those ids back to entry names, the package name and readable content.
 */
package com.example.dymestyandroid

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resources apk keeps the ids of the source R.java. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun pinnedStringResolvesAtItsFixedId() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The generated constant must equal this exact id; the next line then proves the runtime
        // table maps the same number back to the entry.
        assertEquals(0x7f120099, R.string.app_name)
        assertEquals("app_name", context.resources.getResourceEntryName(0x7f120099))
        // The application id asserted here differs from the Kotlin package that holds the R class.
        assertEquals("com.rennorio.dymestyandroid", context.packageName)
    }

    @Test
    fun pinnedDrawableAndRawOpenAtTheirFixedIds() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        assertEquals(0x7f080285, R.drawable.login_google)
        assertEquals("login_google", res.getResourceEntryName(R.drawable.login_google))
        // A positive intrinsic width shows the id opens a drawable that really decodes, not just a
        // named entry.
        assertTrue(res.getDrawable(R.drawable.login_google, null).intrinsicWidth > 0)
        assertEquals(0x7f110017, R.raw.you_left_phone_behind)
        // read returns how many bytes it filled, so equality with 44 means the raw file has at
        // least 44 bytes.
        res.openRawResource(R.raw.you_left_phone_behind).use { assertTrue(it.read(ByteArray(44)) == 44) }
        // the bridge's own R class reaches the same sound
        assertEquals(R.raw.you_left_phone_behind, com.rennorio.blebridge.R.raw.you_left_phone_behind)
    }
}
