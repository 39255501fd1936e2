/*
 * Drives SettingsActivity through Robolectric with settings stored beforehand, then finds rows by
 * title, sends D-pad keys straight to a row's onKeyDown and waits with settle until both the saved
 * settings and the redrawn screen agree. The checks cover the header and row order, toggles,
 * cycling values, range limits, the language switch, the overlay permission round trip and the
 * about dialog, plus the read-failure path.
 */
package com.dorrorio.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dorrorio.R
import com.dorrorio.app
import com.dorrorio.descendants
import com.dorrorio.model.AppLanguage
import com.dorrorio.model.ClockColor
import com.dorrorio.model.ClockSettings
import com.dorrorio.model.Corner
import com.dorrorio.overlay.OverlayService
import com.dorrorio.saved
import com.dorrorio.settle
import com.dorrorio.store
import com.dorrorio.texts
import com.dorrorio.util.Diagnostics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var controller: ActivityController<SettingsActivity>

    /**
     * setup() creates, starts and resumes the activity; waiting for the language label means the
     * first render has finished.
     */
    private fun launch(settings: ClockSettings = ClockSettings(language = AppLanguage.ENGLISH)): Activity {
        store(settings)
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settle { screen().contains(settings.language.label) }
        return controller.get()
    }

    private fun root(): View = controller.get().window.decorView
    private fun screen() = texts(root())

    private fun rows(): List<SettingRow> = descendants(root()).filterIsInstance<SettingRow>()
    private fun row(title: String) = rows().single { it.title == title }
    /**
     * A row's value is its last text view.
     */
    private fun value(title: String) = texts(row(title)).last()
    private fun press(title: String, keyCode: Int) =
        row(title).onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    /** Clicks the first text or button showing the text; false when there is none. */
    private fun click(view: View, text: String): Boolean =
        descendants(view).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?.also { it.performClick() } != null

    private fun preview(): ClockView? = descendants(root()).filterIsInstance<ClockView>().firstOrNull()

    @Test
    fun showsHeaderSectionsAndEveryRow() {
        // A recorded failure should appear as the red error line in the header.
        Diagnostics.failure(app, R.string.error_overlay)
        launch()
        val shown = screen()
        listOf("Floating Clock", "A clock that floats over everything you watch", "The floating clock is off.",
            "The clock window could not be shown.", "Live preview", "Clock", "Appearance", "Position", "System", "About")
            .forEach { assertTrue(it, it in shown) }
        assertEquals(listOf("Floating clock", "24-hour time", "Seconds", "Date", "Weekday", "Font size", "Font color",
            "Text opacity", "Background", "Background opacity", "Text shadow", "Position", "Horizontal offset",
            "Vertical offset", "Burn-in shift", "Start on boot", "Language", "Overlay permission", "About this app"),
            rows().map { it.title })
        assertEquals(listOf("Off", "On", "Off", "Medium", "White", "100%", "Dark", "55%", "Top right", "0 dp", "English", "Grant"),
            listOf("Floating clock", "24-hour time", "Seconds", "Font size", "Font color", "Text opacity", "Background",
                "Background opacity", "Position", "Horizontal offset", "Language", "Overlay permission").map(::value))
    }

    @Test
    fun floatingClockRowSavesEnabledAndStartsTheService() {
        // Permission is granted, so no dialog interrupts the start.
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        row("Floating clock").performClick()
        settle { saved().enabled && value("Floating clock") == "On" }
        assertTrue("The floating clock is on." in screen())
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun permissionDialogOpensSettingsAndReportsWhatItFindsOnReturn() {
        // Both settings screens are made resolvable so the launcher finds a screen to open.
        listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_SETTINGS).forEach { action ->
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } })
        }
        launch()
        row("Floating clock").performClick()
        // The toggle is saved even without permission, and the status names the missing
        // permission.
        settle { saved().enabled && value("Floating clock") == "On" }
        assertTrue("The clock is on, but the overlay permission is missing." in screen())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("Permission required" in texts(dialog.window!!.decorView))
        assertTrue(click(dialog.window!!.decorView, "Open settings"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        // Resuming while awaiting the permission, with it still missing, reopens the dialog in
        // manual mode with the still-missing reason.
        controller.pause().resume()
        val manual = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("How to enable it" in manual)
        assertTrue(manual.any { it.startsWith("The permission is still missing.") })

        assertTrue(click(ShadowDialog.getLatestDialog().window!!.decorView, "Open TV settings"))
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Now granted: the row reads Granted and, since the clock is enabled, the service is
        // started.
        controller.pause().resume()
        assertEquals("Granted", value("Overlay permission"))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun clockFormatRowsChangeTheSavedSettingsAndThePreview() {
        launch()
        // Right and left both flip a boolean setting, as the two presses show.
        press("Seconds", KeyEvent.KEYCODE_DPAD_RIGHT)
        settle { saved().seconds && value("Seconds") == "On" }
        assertTrue(texts(preview()!!).first().matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        press("Date", KeyEvent.KEYCODE_DPAD_LEFT)
        settle { saved().date && value("Date") == "On" }
        assertTrue(texts(preview()!!)[1].matches(Regex("\\d{4}-\\d\\d-\\d\\d")))
    }

    @Test
    fun appearanceRowsChangeTheSavedSettingsAndThePreview() {
        launch()
        press("Font color", KeyEvent.KEYCODE_DPAD_RIGHT)
        settle { saved().color == ClockColor.BLACK && value("Font color") == "Black" }
        // One right press moves White to Black.
        assertEquals(0xFF000000.toInt(), (preview()!!.getChildAt(0) as TextView).currentTextColor)
        press("Text opacity", KeyEvent.KEYCODE_DPAD_LEFT)
        settle { value("Text opacity") == "90%" }
        // 90% of 255 is 229.5, seen as alpha 0xE5 (229) on black text.
        assertEquals(0xE5000000.toInt(), (preview()!!.getChildAt(0) as TextView).currentTextColor)
    }

    @Test
    fun positionRowsChangeTheSavedSettings() {
        launch()
        // Right from Top right moves to the next corner, Bottom left; one press adds 8 dp.
        press("Position", KeyEvent.KEYCODE_DPAD_RIGHT)
        press("Vertical offset", KeyEvent.KEYCODE_DPAD_RIGHT)
        settle { value("Vertical offset") == "8 dp" }
        assertEquals(Corner.BOTTOM_LEFT, saved().corner)
        assertEquals("Bottom left", value("Position"))
    }

    @Test
    fun languageRowSwitchesTheScreenWithoutRestart() {
        launch()
        // The test expects one left press from English to land on Traditional Chinese, with titles
        // redrawn in it.
        press("Language", KeyEvent.KEYCODE_DPAD_LEFT)
        settle { "懸浮時鐘" in screen() }
        assertEquals(AppLanguage.TRADITIONAL_CHINESE, saved().language)
        assertEquals("繁體中文", value("語言"))
        assertTrue("24 小時制" in rows().map { it.title })
    }

    @Test
    fun aboutRowOpensTheAboutDialog() {
        launch()
        row("About this app").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Floats a clock over whatever is on the TV screen. Your settings stay on this device.\n\nVersion 1.0",
            shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !dialog.isShowing }
    }

    @Test
    fun numbersStayInsideTheirRanges() {
        // Starts at the limits: text opacity 30 and horizontal offset 240.
        launch(ClockSettings(language = AppLanguage.ENGLISH, opacity = 30, offsetX = 240))
        press("Text opacity", KeyEvent.KEYCODE_DPAD_LEFT)
        press("Horizontal offset", KeyEvent.KEYCODE_DPAD_RIGHT)
        press("Background opacity", KeyEvent.KEYCODE_DPAD_LEFT)
        // Waits on the last of the three presses; 55% minus one step is 45%.
        settle { value("Background opacity") == "45%" }
        assertEquals(30, saved().opacity)
        assertEquals(240, saved().offsetX)
    }

    @Test
    fun aFailedReadShowsSettingsUnavailable() {
        // A string stored under the opacity key makes the read fail, and the screen shows the
        // unavailable message in its fallback language.
        store(ClockSettings()) { it[stringPreferencesKey("opacity")] = "opaque" }
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settle { "设置不可用。" in screen() }
        assertEquals("The settings could not be read.", Diagnostics.lastError(app))
    }
}
