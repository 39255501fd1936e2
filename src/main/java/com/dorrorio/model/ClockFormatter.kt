/*
 * Turns a moment and the clock settings into a ClockText, formatting both the time and the
 * optional date and weekday line for a given locale.
 */
package com.dorrorio.model

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object ClockFormatter {
    /**
     * Builds plain strings for the time and the optional date/weekday line.
     */
    fun format(now: ZonedDateTime, settings: ClockSettings, locale: Locale = Locale.getDefault()): ClockText {
        // The pattern comes from the hour24 and seconds flags. For example, 14:05:09 with 12-hour
        // and seconds gives "2:05:09 PM" in an English locale.
        val pattern = when {
            settings.hour24 && settings.seconds -> "HH:mm:ss"
            settings.hour24 -> "HH:mm"
            settings.seconds -> "h:mm:ss a"
            else -> "h:mm a"
        }
        // The date comes before the weekday, joined by two spaces. With neither flag set, detail
        // is an empty string.
        val details = mutableListOf<String>()
        if (settings.date) details += now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd", locale))
        if (settings.weekday) details += now.format(DateTimeFormatter.ofPattern("EEEE", locale))
        return ClockText(
            time = now.format(DateTimeFormatter.ofPattern(pattern, locale)),
            detail = details.joinToString("  ")
        )
    }
}
