/*
 * Holds every clock option with its default value, and normalized() clamps the numeric fields to
 * the ranges the UI allows.
 */
package com.dorrorio.model

/**
 * offsetX and offsetY are in dp, since Placement multiplies them by the screen density.
 * normalized() clamps them to 0..240, so 300 becomes 240.
 */
data class ClockSettings(
    val enabled: Boolean = false, val hour24: Boolean = true, val seconds: Boolean = false,
    val date: Boolean = false, val weekday: Boolean = false, val size: ClockSize = ClockSize.MEDIUM,
    val color: ClockColor = ClockColor.WHITE, val opacity: Int = 100, val background: Boolean = true,
    val backgroundOpacity: Int = 55, val shadow: Boolean = true, val corner: Corner = Corner.TOP_RIGHT,
    val offsetX: Int = 0, val offsetY: Int = 0, val antiBurnIn: Boolean = true,
    val startOnBoot: Boolean = false, val language: AppLanguage = AppLanguage.SIMPLIFIED_CHINESE
) {
    /** Keeps deserialized or programmatically supplied values inside valid UI ranges. */
    fun normalized(): ClockSettings = copy(
        opacity = opacity.coerceIn(30, 100),
        backgroundOpacity = backgroundOpacity.coerceIn(10, 80),
        offsetX = offsetX.coerceIn(0, 240),
        offsetY = offsetY.coerceIn(0, 240)
    )
}
