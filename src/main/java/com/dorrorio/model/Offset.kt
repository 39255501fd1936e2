package com.dorrorio.model

/**
 * A position or shift in pixels or dp, depending on the caller.
 */
data class Offset(val x: Int, val y: Int)
