/*
 * Pairs a view with a render step that applies ClockSettings to it.
 */
package com.dorrorio.overlay

import android.view.View
import com.dorrorio.model.ClockSettings

interface OverlayItem {
    val view: View
    fun render(settings: ClockSettings)
}
