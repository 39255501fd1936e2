package com.dorrorio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorrorio.overlay.OverlayController
import com.dorrorio.util.Diagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Starts the clock after boot when the saved settings ask for it.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val app = context.applicationContext as ClockApplication
        // goAsync keeps the broadcast alive while the settings are read off the main thread.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val settings = app.preferences.settings.first()
                if (settings.startOnBoot && settings.enabled) OverlayController.start(app)
            } catch (error: Exception) {
                Diagnostics.failure(app, R.string.error_boot, error)
            } finally {
                pending.finish()
            }
        }
    }
}
