/*
 * Owns one overlay window that holds the clock view. show renders the settings and measures the
 * view inside the usable screen. It then asks Placement for a position, shifted by an AntiBurnIn
 * offset based on the time since construction. On the first call it adds the window, and on later
 * calls it updates the window's layout. The attached flag is the only shared state: remove clears
 * it, so a later show adds the window again.
 */
package com.dorrorio.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.SystemClock
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import com.dorrorio.model.AntiBurnIn
import com.dorrorio.model.ClockSettings
import com.dorrorio.model.Placement
import com.dorrorio.util.Diagnostics

class OverlayManager(context: Context) {
    /**
     * From API 30, views are added through a window context bound to the default display with the
     * overlay window type. requireNotNull throws if that display is missing.
     */
    private val windowContext =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = requireNotNull(
                context.getSystemService(DisplayManager::class.java).getDisplay(
                    Display.DEFAULT_DISPLAY,
                ),
            )
            context.createDisplayContext(display)
                .createWindowContext(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    null,
                )
        } else {
            context
        }
    private val wm = windowContext.getSystemService(WindowManager::class.java)
    private val item: OverlayItem = ClockOverlay(windowContext)
    private var attached = false
    /**
     * Start time for the anti-burn-in offset. elapsedRealtime keeps counting during sleep and
     * ignores wall-clock changes.
     */
    private val startedAt = SystemClock.elapsedRealtime()
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.LEFT; title = "DorroRioOverlay"
        // Alpha is capped at the system's limit for obscuring windows, taken from
        // OverlayOpacityPolicy.
        alpha = OverlayOpacityPolicy.effectiveWindowAlpha(windowContext)
    }

    fun show(settings: ClockSettings) {
        item.render(settings)
        val density = windowContext.resources.displayMetrics.density
        // A 24 dp margin in pixels; for example, density 2.0 gives 48 px.
        val margin = (24 * density).toInt()
        // On API 30 and later, the usable size excludes system bars and cutouts. Older versions
        // use the defaultDisplay size.
        val screen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = wm.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            Point(metrics.bounds.width() - insets.left - insets.right,
                metrics.bounds.height() - insets.top - insets.bottom)
        } else Point().also { wm.defaultDisplay.getSize(it) }
        // Space left after a margin on each side, never below 1 px. For example, a 1080 px width
        // with a 48 px margin leaves 984.
        val available = Point((screen.x - margin * 2).coerceAtLeast(1),
            (screen.y - margin * 2).coerceAtLeast(1))
        // AT_MOST lets the view size itself to its content without exceeding the available area,
        // which gives the measured size that Placement needs.
        item.view.measure(
            View.MeasureSpec.makeMeasureSpec(available.x, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(available.y, View.MeasureSpec.AT_MOST),
        )
        val target = Placement.calculate(screen.x, screen.y, item.view.measuredWidth,
            item.view.measuredHeight, margin, settings,
            AntiBurnIn.offset(SystemClock.elapsedRealtime() - startedAt, settings.antiBurnIn), density)
        params.x = target.x; params.y = target.y
        // addView runs only once, because adding an already attached view throws. Later calls move
        // the existing window instead.
        if (!attached) { wm.addView(item.view, params); attached = true
            Diagnostics.event("Overlay Start: one window attached") }
        else wm.updateViewLayout(item.view, params)
    }

    fun remove() {
        if (!attached) return
        // IllegalArgumentException means the view is no longer attached. attached is reset in
        // every case, so a later show adds the window again.
        try { wm.removeViewImmediate(item.view) }
        catch (e: IllegalArgumentException) { Diagnostics.event("Overlay already removed by system") }
        finally { attached = false; Diagnostics.event("Overlay Stop") }
    }
}
