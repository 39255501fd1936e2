/*
 * Clock text sizes, each with a display label and a text size in sp.
 */
package com.dorrorio.model

enum class ClockSize(val label: String, val sp: Float) {
    SMALL("Small", 26f), MEDIUM("Medium", 36f), LARGE("Large", 48f), EXTRA_LARGE("Extra Large", 64f)
}
