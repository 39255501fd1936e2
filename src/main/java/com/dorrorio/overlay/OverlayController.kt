/*
 * Starts the overlay service or sends it an update from a given context. It checks the overlay
 * permission first and reports every failure through Diagnostics, so nothing is thrown.
 */
package com.dorrorio.overlay

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.dorrorio.R
import com.dorrorio.util.Diagnostics

object OverlayController {
    fun start(context: Context): Boolean {
        if (!Settings.canDrawOverlays(context)) {
            Diagnostics.failure(context, R.string.error_permission); return false
        }
        return try {
            val intent = Intent(context, OverlayService::class.java)
            // startForegroundService exists only from API 26. A RuntimeException from either call,
            // such as a background-start refusal, makes start return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
            true
        } catch (error: RuntimeException) {
            Diagnostics.failure(context, R.string.error_background, error); false
        }
    }

    fun reconcile(context: Context, enabled: Boolean) {
        if (enabled) { start(context); return }
        // When disabled, the intent is sent only if an OverlayService instance already exists, so
        // disabling does not bring up a service that isn't running.
        if (!OverlayService.hasInstances) return
        try { context.startService(Intent(context, OverlayService::class.java)) }
        catch (error: RuntimeException) { Diagnostics.failure(context, R.string.error_service_update, error) }
    }
}
