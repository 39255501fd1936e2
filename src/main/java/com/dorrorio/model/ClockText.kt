/*
 * Holds the formatted time and the detail line, which may be empty.
 */
package com.dorrorio.model

data class ClockText(val time: String, val detail: String)
