/*
 * Checks that packaged resources resolve by their generated ids: each AppLanguage context returns
 * its own app name, the manifest's application theme is AppTheme, and the app icon loads as a
 * bitmap drawable.
 */
package com.dorrorio

import android.graphics.drawable.BitmapDrawable
import com.dorrorio.model.AppLanguage
import com.dorrorio.util.LanguageResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun packagedResourcesAnswerRJavaIds() {
        fun name(language: AppLanguage) = LanguageResources.context(app, language).getString(R.string.app_name)
        assertEquals("Floating Clock", name(AppLanguage.ENGLISH))
        assertEquals("悬浮时钟", name(AppLanguage.SIMPLIFIED_CHINESE))
        assertEquals("懸浮時鐘", name(AppLanguage.TRADITIONAL_CHINESE))
        assertEquals("AppTheme", app.resources.getResourceEntryName(R.style.AppTheme))
        assertEquals(R.style.AppTheme, app.applicationInfo.theme)
        assertTrue(app.getDrawable(R.drawable.app_icon) is BitmapDrawable)
    }
}
