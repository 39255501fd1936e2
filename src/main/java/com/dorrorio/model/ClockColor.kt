/*
 * Clock text colors, each with a display label and a fully opaque ARGB value stored as a Long.
 */
package com.dorrorio.model

enum class ClockColor(val label: String, val argb: Long) {
    WHITE("White", 0xFFFFFFFF),
    BLACK("Black", 0xFF000000),
    RED("Red", 0xFFFF5C5C),
    GREEN("Green", 0xFF67E883),
    BLUE("Blue", 0xFF69AEFF),
    YELLOW("Yellow", 0xFFFFDE59)
}
