package com.dorrorio.model

/**
 * The screen corner the clock is anchored to; right and bottom pick the far edges.
 */
enum class Corner(val right: Boolean, val bottom: Boolean) {
    TOP_LEFT(false, false), TOP_RIGHT(true, false), BOTTOM_LEFT(false, true), BOTTOM_RIGHT(true, true)
}
