/*
 * Runs OverlayService end to end under Robolectric: settings are written through AppPreferences,
 * the service start the app requests is picked up from the shadow application and driven by hand,
 * and the windows added to the shadow WindowManager show whether a clock is on screen. The tests
 * cover enabling and disabling, the notification's open and stop actions, a revoked permission and
 * the boot rule.
 */
package com.dorrorio.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import com.dorrorio.R
import com.dorrorio.app
import com.dorrorio.model.ClockSettings
import com.dorrorio.saved
import com.dorrorio.settle
import com.dorrorio.store
import com.dorrorio.texts
import com.dorrorio.ui.ClockView
import com.dorrorio.ui.SettingsActivity
import com.dorrorio.util.Diagnostics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    /**
     * The views currently added to the shadow WindowManager; one entry means one clock window.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** Does Android's part: runs the service that the app asked for. */
    private fun startRequested(): ServiceController<OverlayService> {
        settle { shadowOf(app).peekNextStartedService() != null }
        // The start is only recorded, so the test builds and starts the service from that intent
        // with start id 1.
        return Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Grants the permission, resets the store and enables the clock, then waits until its window
     * exists.
     */
    private fun running(): ServiceController<OverlayService> {
        ShadowSettings.setCanDrawOverlays(true)
        store(ClockSettings())
        app.preferences.enqueue { it.copy(enabled = true) }
        return startRequested().also { settle { windows().size == 1 } }
    }

    @Test
    fun enablingShowsOneClockWindowAndDisablingRemovesIt() {
        // Records an error beforehand so the test can check that a successful start clears it.
        Diagnostics.failure(app, R.string.error_overlay)
        val service = running()
        assertTrue(texts(windows().single() as ClockView).first().matches(Regex("\\d\\d:\\d\\d")))
        assertNull(Diagnostics.lastError(app))
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The title is the Simplified Chinese text, the language of the default ClockSettings used
        // here.
        assertEquals("悬浮时钟已开启", notification.extras.getString("android.title"))

        app.preferences.enqueue { it.copy(enabled = false) }
        settle { windows().isEmpty() && shadowOf(app).peekNextStartedService() != null }
        // Delivers the second start request with id 2, after which the service stops itself and
        // drops its notification.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        settle { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(shadowOf(service.get()).notificationShouldRemoved)
        service.destroy()
    }

    @Test
    fun notificationStopsTheClockAndOpensTheSettings() {
        val service = running()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(SettingsActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The stop button's intent is sent back to the service as a new start command.
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals("停止时钟", notification.actions.single().title)
        service.withIntent(stop).startCommand(0, 2)
        settle { shadowOf(service.get()).isStoppedBySelf }
        // Stopping from the notification also saves enabled as false.
        assertEquals(false, saved().enabled)
        assertTrue(windows().isEmpty())
        service.destroy()
    }

    @Test
    fun aRemovedPermissionStopsTheClock() {
        val service = running()
        ShadowSettings.setCanDrawOverlays(false)
        // Any delivered time-change broadcast lets the service notice the revoked permission.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        settle { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(windows().isEmpty())
        assertEquals("The overlay permission was removed, so the clock stopped.", Diagnostics.lastError(app))
        service.destroy()
    }

    /**
     * Ordered broadcast with a final receiver: it runs only after BootReceiver's goAsync result
     * finishes, so done means the settings read has completed.
     */
    private fun boot(settings: ClockSettings) {
        store(settings)
        var done = false
        app.sendOrderedBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { done = true }
        }, null, 0, null, null)
        settle { done }
    }

    @Test
    fun bootStartsTheClockOnlyWhenBothSettingsAreOn() {
        ShadowSettings.setCanDrawOverlays(true)
        boot(ClockSettings(enabled = true))
        boot(ClockSettings(startOnBoot = true))
        // Either setting alone leaves no service start recorded.
        assertNull(shadowOf(app).peekNextStartedService())
        boot(ClockSettings(enabled = true, startOnBoot = true))
        startRequested().also { settle { windows().size == 1 } }.destroy()
    }
}
