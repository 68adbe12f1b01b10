package com.example.dymestyandroid

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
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
        assertEquals(0x7f120099, R.string.app_name)
        assertEquals("app_name", context.resources.getResourceEntryName(0x7f120099))
        assertEquals("com.rennorio.dymestyandroid", context.packageName)
    }
}
