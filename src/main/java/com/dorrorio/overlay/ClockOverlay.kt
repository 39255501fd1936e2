/*
 * Wraps a ClockView as an OverlayItem and passes each render call, with its settings, to that
 * view.
 */
package com.dorrorio.overlay

import android.content.Context
import com.dorrorio.model.ClockSettings
import com.dorrorio.ui.ClockView

class ClockOverlay(context: Context) : OverlayItem {
    override val view = ClockView(context)
    override fun render(settings: ClockSettings) = view.render(settings)
}
