/*
 * Renders the clock as a vertical pair of text lines, the time above an optional detail line,
 * styled from ClockSettings. render can be called every tick: it rewrites text only when the
 * strings change and restyles only when the settings differ, by equals, from the last applied.
 */
package com.dorrorio.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrorio.model.ClockColor
import com.dorrorio.model.ClockFormatter
import com.dorrorio.model.ClockSettings
import com.dorrorio.util.LanguageResources
import java.time.ZonedDateTime

class ClockView(context: Context) : LinearLayout(context) {
    private val time = TextView(context)
    private val detail = TextView(context)
    private var appliedSettings: ClockSettings? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isFocusable = false
        setPadding(12.dp, 6.dp, 12.dp, 6.dp)
        time.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        time.isSingleLine = true
        // Tabular figures give every digit the same width, so the clock doesn't jitter as digits
        // change.
        time.setFontFeatureSettings("tnum")
        detail.gravity = Gravity.CENTER
        addView(time, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(detail, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    fun render(settings: ClockSettings, now: ZonedDateTime = ZonedDateTime.now()) {
        val formatted = ClockFormatter.format(now, settings, LanguageResources.locale(settings.language))
        // Comparing first avoids resetting identical text each tick, which would request a new
        // layout.
        if (time.text.toString() != formatted.time) time.text = formatted.time
        if (detail.text.toString() != formatted.detail) detail.text = formatted.detail
        detail.visibility = if (formatted.detail.isEmpty()) GONE else VISIBLE
        if (appliedSettings == settings) return
        appliedSettings = settings

        time.textSize = settings.size.sp
        // The detail size is 40 percent of the time size, at least 14sp: a 30sp time gives 12,
        // raised to 14.
        detail.textSize = (settings.size.sp * 0.4f).coerceAtLeast(14f)
        // Alpha comes from opacity percent, RGB from the colour: opacity 55 gives 55*255/100 = 140
        // in the top byte.
        val color = (settings.opacity * 255 / 100 shl 24) or (settings.color.argb.toInt() and 0xffffff)
        listOf(time, detail).forEach {
            it.setTextColor(color)
            if (settings.shadow) {
                // Black text gets a white shadow, any other colour a black one.
                val shadow = if (settings.color.argb == ClockColor.BLACK.argb) Color.WHITE else Color.BLACK
                it.setShadowLayer(2.dp.toFloat(), 0f, 1.dp.toFloat(), shadow)
            } else {
                it.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            }
        }
        background = GradientDrawable().apply {
            cornerRadius = 6.dp.toFloat()
            setColor(if (settings.background) Color.argb(settings.backgroundOpacity * 255 / 100, 0, 0, 0) else Color.TRANSPARENT)
        }
    }

    /**
     * Truncated to whole pixels: 12dp at density 2.625 gives 31.5, so 31.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()
}
