package com.dorrorio

import android.app.Application
import com.dorrorio.overlay.OverlayController
import com.dorrorio.preferences.AppPreferences

class ClockApplication : Application() {
    /**
     * Built on first access, using this application as the context.
     */
    val preferences: AppPreferences by lazy {
        // When settings change, the overlay is reconciled with the enabled state.
        AppPreferences(this) { enabled -> OverlayController.reconcile(this, enabled) }
    }
}
