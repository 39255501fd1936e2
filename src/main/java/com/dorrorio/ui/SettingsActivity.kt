/*
 * Builds the settings screen in code: a scrolling vertical list of header texts, a live ClockView
 * preview and SettingRow entries grouped into sections. A main-thread coroutine collects the
 * stored settings, and each emission replaces the cached copy and rebuilds the whole list through
 * render, so the screen follows the store. Rows never edit the screen themselves: their adjust
 * callbacks enqueue a change on AppPreferences, and the emission that follows redraws it. Overlay
 * permission goes through OverlayPermissionDialog and OverlayPermissionLauncher, with
 * awaitingPermission carried across the trip to system settings and checked again in onResume.
 */
package com.dorrorio.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorrorio.ClockApplication
import com.dorrorio.R
import com.dorrorio.model.ClockSettings
import com.dorrorio.overlay.OverlayController
import com.dorrorio.overlay.OverlayOpacityPolicy
import com.dorrorio.permission.OverlayPermissionLauncher
import com.dorrorio.preferences.AppPreferences
import com.dorrorio.util.Diagnostics
import com.dorrorio.util.LanguageResources
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The settings screen: one SettingRow per setting, rebuilt from every settings emission.
 */
class SettingsActivity : Activity() {
    /**
     * Main.immediate runs the collection and every render on the main thread, which view changes
     * require; onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences: AppPreferences get() = (application as ClockApplication).preferences
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var content: LinearLayout
    /**
     * Refilled on every render and read back at the start of the next one to find the focused row.
     */
    private val rows = mutableListOf<SettingRow>()
    /**
     * Null until the first emission arrives; strings() and onResume both branch on that.
     */
    private var settings: ClockSettings? = null
    /**
     * Replaced on every render, so the ticker always updates the preview that is currently
     * attached.
     */
    private var preview: ClockView? = null
    private var permissionDialog: OverlayPermissionDialog? = null
    // Set when a settings screen was opened for the permission, so onResume checks the result.
    private var awaitingPermission = false

    // Keeps the preview's time current while the screen shows.
    private val ticker = object : Runnable {
        override fun run() {
            settings?.let { preview?.render(it) }
            // The delay lands on the next whole second: at 12.345 s it is 1000 - 345 = 655 ms, so
            // the next run happens at 13.000.
            handler.postDelayed(this, 1_000L - System.currentTimeMillis() % 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(24), dp(48), dp(24))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.rgb(16, 21, 28))
            addView(content)
        })
        // Shown only until the first emission, whose render clears it.
        message(R.string.loading)
        scope.launch {
            try {
                preferences.settings.collect {
                    settings = it
                    render(it)
                }
            } catch (error: Exception) {
                // Cancellation from onDestroy must end the coroutine rather than be reported as a
                // read failure.
                if (error is CancellationException) throw error
                Diagnostics.failure(this@SettingsActivity, R.string.error_restore, error)
                message(R.string.settings_unavailable)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // run() posts itself again, so removing first keeps a single ticker chain after repeated
        // resumes.
        handler.removeCallbacks(ticker)
        ticker.run()
        // Before the first emission there is nothing to render, and this returns before the
        // permission check.
        val current = settings ?: return
        // The overlay permission may have changed while the user was away, and both the status
        // line and the permission row depend on it.
        render(current)
        if (!awaitingPermission) return
        awaitingPermission = false
        if (!Settings.canDrawOverlays(this)) {
            // Manual mode with a reason tells the user the trip did not grant the permission.
            askPermission(manual = true, reason = strings().getString(R.string.permission_still_missing))
        } else {
            permissionDialog?.dismiss()
            // The clock starts only if the stored settings still want it on.
            if (current.enabled) OverlayController.start(this)
        }
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        permissionDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Uses the loaded language, or the last known one before the first emission, so the loading
     * and error messages are localized too.
     */
    private fun strings(): Context =
        LanguageResources.context(this, settings?.language ?: preferences.lastKnownLanguage)

    /**
     * Used for whole-screen states such as loading or unavailable, so any rows are dropped as
     * well.
     */
    private fun message(id: Int) {
        content.removeAllViews()
        rows.clear()
        text(strings().getString(id), 20f)
    }

    private fun render(settings: ClockSettings) {
        val strings = strings()
        // Focus stays on the same row across the rebuild, so a key press can be repeated.
        val focused = rows.indexOfFirst { it.isFocused }.coerceAtLeast(0)
        content.removeAllViews()
        rows.clear()
        val muted = Color.rgb(165, 178, 195)
        val accent = Color.rgb(168, 218, 255)
        fun string(id: Int) = strings.getString(id)
        fun on(value: Boolean) = string(if (value) R.string.on else R.string.off)
        fun section(id: Int) = text(string(id), 20f, accent, top = 20)
        fun row(title: Int, value: String, actionOnly: Boolean = false, adjust: (Int) -> Unit) {
            val row = SettingRow(strings, string(title), actionOnly, adjust).apply { setValue(value) }
            rows += row
            content.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6) })
        }
        // Builds a row's adjust callback: the change is applied to the ClockSettings that enqueue
        // passes in, not to this render's captured copy, and step carries the press direction.
        fun save(change: (ClockSettings, Int) -> ClockSettings): (Int) -> Unit =
            { step -> preferences.enqueue { change(it, step) } }

        text(string(R.string.app_name), 32f)
        text(string(R.string.settings_subtitle), 18f, muted)
        text(string(R.string.navigation_hint), 15f, muted)
        val permitted = Settings.canDrawOverlays(this)
        // A disabled clock reports off whatever the permission state; the missing-permission text
        // appears only when it is enabled.
        text(string(when {
            !settings.enabled -> R.string.status_disabled
            permitted -> R.string.status_enabled
            else -> R.string.status_permission
        }), 18f, accent, top = 12)
        Diagnostics.lastError(strings)?.let { text(it, 16f, Color.rgb(255, 92, 92)) }
        if (OverlayOpacityPolicy.effectiveWindowAlpha(this) < 1f) {
            text(string(R.string.overlay_opacity_notice), 15f, muted)
        }
        text(string(R.string.live_preview), 16f, muted, top = 12)
        preview = ClockView(this).also {
            it.render(settings)
            content.addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }

        section(R.string.clock_section)
        // Any press toggles the clock; turning it on without permission also opens the dialog, yet
        // the toggle is still saved.
        row(R.string.floating_clock, on(settings.enabled)) {
            if (!settings.enabled && !Settings.canDrawOverlays(this)) askPermission()
            preferences.enqueue { it.copy(enabled = !it.enabled) }
        }
        row(R.string.hour24, on(settings.hour24), adjust = save { s, _ -> s.copy(hour24 = !s.hour24) })
        row(R.string.seconds, on(settings.seconds), adjust = save { s, _ -> s.copy(seconds = !s.seconds) })
        row(R.string.date, on(settings.date), adjust = save { s, _ -> s.copy(date = !s.date) })
        row(R.string.weekday, on(settings.weekday), adjust = save { s, _ -> s.copy(weekday = !s.weekday) })

        section(R.string.appearance_section)
        // The lookup lists follow enum declaration order, so ordinal picks the matching name.
        row(R.string.font_size, string(SIZE_NAMES[settings.size.ordinal]),
            adjust = save { s, step -> s.copy(size = s.size.step(step)) })
        row(R.string.font_color, string(COLOR_NAMES[settings.color.ordinal]),
            adjust = save { s, step -> s.copy(color = s.color.step(step)) })
        // Each press moves by OPACITY_STEP in the step's direction, so one left press takes 100%
        // to 90%.
        row(R.string.text_opacity, "${settings.opacity}%",
            adjust = save { s, step -> s.copy(opacity = s.opacity + OPACITY_STEP * step) })
        row(R.string.background, string(if (settings.background) R.string.dark else R.string.none),
            adjust = save { s, _ -> s.copy(background = !s.background) })
        row(R.string.background_opacity, "${settings.backgroundOpacity}%",
            adjust = save { s, step -> s.copy(backgroundOpacity = s.backgroundOpacity + OPACITY_STEP * step) })
        row(R.string.text_shadow, on(settings.shadow), adjust = save { s, _ -> s.copy(shadow = !s.shadow) })

        section(R.string.position_section)
        row(R.string.clock_position, string(CORNER_NAMES[settings.corner.ordinal]),
            adjust = save { s, step -> s.copy(corner = s.corner.step(step)) })
        row(R.string.horizontal_offset, "${settings.offsetX} dp",
            adjust = save { s, step -> s.copy(offsetX = s.offsetX + OFFSET_STEP_DP * step) })
        row(R.string.vertical_offset, "${settings.offsetY} dp",
            adjust = save { s, step -> s.copy(offsetY = s.offsetY + OFFSET_STEP_DP * step) })
        row(R.string.oled_shift, on(settings.antiBurnIn), adjust = save { s, _ -> s.copy(antiBurnIn = !s.antiBurnIn) })
        text(string(R.string.oled_hint), 14f, muted)

        section(R.string.system_section)
        row(R.string.start_on_boot, on(settings.startOnBoot),
            adjust = save { s, _ -> s.copy(startOnBoot = !s.startOnBoot) })
        // The next emission re-renders through strings(), which reads the new language, so the
        // screen switches without a restart.
        row(R.string.language, settings.language.label,
            adjust = save { s, step -> s.copy(language = s.language.step(step)) })
        // Action-only row: it opens the dialog only while the permission is missing.
        row(R.string.overlay_permission, string(if (permitted) R.string.granted else R.string.grant), actionOnly = true) {
            if (!Settings.canDrawOverlays(this)) askPermission()
        }

        section(R.string.about_section)
        row(R.string.about_title, string(R.string.app_version), actionOnly = true) { showAbout() }
        // Clamped because the rebuilt list may be shorter; with no focused row the first row gets
        // focus.
        rows[focused.coerceAtMost(rows.lastIndex)].requestFocus()
    }

    private fun text(value: String, size: Float, color: Int = Color.WHITE, top: Int = 4) {
        content.addView(TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, dp(top), 0, dp(4))
        })
    }

    /**
     * The dialog's settings button opens the overlay permission screen, or only general settings in
     * its manual mode. When only a fallback screen opens, the dialog switches to the manual path.
     */
    private fun askPermission(manual: Boolean = false, reason: String? = null) {
        // Keeps at most one permission dialog on screen.
        permissionDialog?.dismiss()
        val launcher = OverlayPermissionLauncher(this)
        // Declared before assignment so the launcher's fallback callback can reopen this same
        // dialog.
        lateinit var dialog: OverlayPermissionDialog
        dialog = OverlayPermissionDialog(this, strings(), openSettings = { generalOnly ->
            launcher.recordDiagnostics()
            awaitingPermission = launcher.launch(generalSettingsOnly = generalOnly) {
                dialog.show(manual = true)
            } != null
        }, cancel = { awaitingPermission = false })
        permissionDialog = dialog
        dialog.show(manual, reason)
    }

    private fun showAbout() {
        val strings = strings()
        AlertDialog.Builder(this)
            .setTitle(strings.getString(R.string.about_title))
            .setMessage(strings.getString(R.string.about_body) + "\n\n" + strings.getString(R.string.app_version))
            .setPositiveButton(strings.getString(R.string.close), null)
            .show()
    }

    /**
     * Truncates toward zero: 48 dp at density 2.0 gives 96 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The step helper wraps with mod, which stays non-negative: from ordinal 0 on four values, a
     * step of -1 gives (-1).mod(4) = 3, the last value.
     */
    private companion object {
        const val OPACITY_STEP = 10
        const val OFFSET_STEP_DP = 8

        // In the enums' declaration order.
        val SIZE_NAMES = listOf(R.string.small, R.string.medium, R.string.large, R.string.extra_large)
        val COLOR_NAMES = listOf(R.string.white, R.string.black, R.string.red, R.string.green, R.string.blue, R.string.yellow)
        val CORNER_NAMES = listOf(R.string.top_left, R.string.top_right, R.string.bottom_left, R.string.bottom_right)

        /** Steps through the enum's values, wrapping at either end. */
        fun <T : Enum<T>> T.step(by: Int): T =
            declaringJavaClass.enumConstants.let { it[(ordinal + by).mod(it.size)] }
    }
}
