/*
 * Unit checks for the pure rules behind the app: overlay placement, burn-in drift, clock text
 * formatting, the overlay opacity reading, the order of permission screens and preference
 * decoding. Each test calls one rule object directly with fixed inputs, so no activity or service
 * runs.
 */
package com.dorrorio

import android.net.Uri
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dorrorio.model.AntiBurnIn
import com.dorrorio.model.ClockFormatter
import com.dorrorio.model.ClockSettings
import com.dorrorio.model.ClockSize
import com.dorrorio.model.Corner
import com.dorrorio.model.Offset
import com.dorrorio.model.Placement
import com.dorrorio.overlay.OverlayOpacityPolicy
import com.dorrorio.permission.OverlayPermissionLauncher
import com.dorrorio.permission.OverlayPermissionLauncher.Route
import com.dorrorio.preferences.AppPreferences
import java.time.ZonedDateTime
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun placementAnchorsEachCornerAndStaysOnScreen() {
        // Fixed frame for every case: 1920x1080 screen, 200x80 clock, 48 px margin, density 2; x
        // serves as both offsets.
        fun place(corner: Corner, x: Int = 0, drift: Offset = Offset(0, 0), width: Int = 1920) = Placement.calculate(
            width, 1080, 200, 80, 48, ClockSettings(corner = corner, offsetX = x, offsetY = x), drift, 2f)
        // Expected corners sit 56 px in; on the right 1920 - 200 - 56 = 1664, at the bottom 1080 -
        // 80 - 56 = 944.
        assertEquals(Offset(56, 56), place(Corner.TOP_LEFT))
        assertEquals(Offset(1664, 56), place(Corner.TOP_RIGHT))
        assertEquals(Offset(56, 944), place(Corner.BOTTOM_LEFT))
        // A 40 dp offset at density 2 pulls the bottom-right clock 80 px further inward on both
        // axes.
        assertEquals(Offset(1664 - 80, 944 - 80), place(Corner.BOTTOM_RIGHT, x = 40))
        // When the clock is wider than the screen, x falls back to 0.
        assertEquals(Offset(0, 56), place(Corner.TOP_RIGHT, width = 100))
        for (corner in Corner.entries) for (x in listOf(0, 240)) for (d in listOf(-4, 4)) {
            val at = place(corner, x, Offset(d, d))
            // Bounds are the 48 px margin: 1920 - 200 - 48 = 1672 and 1080 - 80 - 48 = 952,
            // checked for every corner, offset and drift sign.
            assertTrue("$corner $x $d $at", at.x in 48..1672 && at.y in 48..952)
        }
    }

    @Test
    fun antiBurnInStepsOncePerMinuteAndOnlyWhenOn() {
        assertEquals(Offset(4, 4), AntiBurnIn.offset(125_000, true))
        // A time ten minutes later yields the same offset as time zero, so the drift pattern
        // repeats.
        assertEquals(AntiBurnIn.offset(0, true), AntiBurnIn.offset(600_000, true))
        // Negative time and a disabled setting both give no shift.
        assertEquals(Offset(0, 0), AntiBurnIn.offset(-60_000, true))
        assertEquals(Offset(0, 0), AntiBurnIn.offset(125_000, false))
    }

    @Test
    fun clockFormatterPatterns() {
        val now = ZonedDateTime.parse("2024-03-09T09:05:07Z")
        fun format(settings: ClockSettings) = ClockFormatter.format(now, settings, Locale.ENGLISH)
        assertEquals("09:05", format(ClockSettings()).time)
        // With default settings the detail line is empty; date and weekday join with two spaces.
        assertEquals("", format(ClockSettings()).detail)
        assertEquals("09:05:07", format(ClockSettings(seconds = true)).time)
        assertEquals("9:05 AM", format(ClockSettings(hour24 = false)).time)
        assertEquals("9:05:07 AM", format(ClockSettings(hour24 = false, seconds = true)).time)
        assertEquals("2024-03-09  Saturday", format(ClockSettings(date = true, weekday = true)).detail)
        assertEquals("星期六", ClockFormatter.format(now, ClockSettings(weekday = true), Locale.SIMPLIFIED_CHINESE).detail)
    }

    @Test
    fun opacityPolicyTrustsOnlyReadingsInRange() {
        // At API level 30 the reading is ignored and full opacity is returned.
        assertEquals(1.0f, OverlayOpacityPolicy.resolve(30) { 0.5f })
        assertEquals(0.5f, OverlayOpacityPolicy.resolve(31) { 0.5f })
        // From 31 on, NaN, values above 1 and a throwing reader all fall back to 0.8.
        assertEquals(0.8f, OverlayOpacityPolicy.resolve(31) { Float.NaN })
        assertEquals(0.8f, OverlayOpacityPolicy.resolve(31) { 1.5f })
        assertEquals(0.8f, OverlayOpacityPolicy.resolve(31) { throw SecurityException() })
    }

    @Test
    fun permissionRoutesPutTheOverlayListFirstFromAndroid11() {
        val r = OverlayPermissionLauncher.candidates("com.dorrorio", 30)
        assertEquals(listOf(Route.OVERLAY_LIST, Route.OVERLAY_APP, Route.APP_DETAILS, Route.SYSTEM_SETTINGS), r.map { it.route })
        // The app-specific candidate carries the package URI.
        assertEquals(Uri.parse("package:com.dorrorio"), r[1].intent.data)
        // Below API level 30 the app-specific screen comes before the list.
        assertEquals(listOf(Route.OVERLAY_APP, Route.OVERLAY_LIST),
            OverlayPermissionLauncher.candidates("com.dorrorio", 29).take(2).map { it.route })
    }

    @Test
    fun decodeFallsBackOnUnknownNamesAndClampsNumbers() {
        val decoded = AppPreferences.decode(preferencesOf(stringPreferencesKey("size") to "HUGE",
            intPreferencesKey("opacity") to 5, intPreferencesKey("offsetX") to 999, intPreferencesKey("backgroundOpacity") to 95))
        assertEquals(ClockSize.MEDIUM, decoded.size)
        // The unknown size name decodes to MEDIUM, and opacity 5, offsetX 999 and background
        // opacity 95 are expected as 30, 240 and 80.
        assertEquals(ClockSettings(opacity = 30, offsetX = 240, backgroundOpacity = 80), decoded)
        assertEquals(ClockSettings(), AppPreferences.decode(preferencesOf()))
    }
}
