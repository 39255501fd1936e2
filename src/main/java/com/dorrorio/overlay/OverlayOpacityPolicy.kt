/*
 * Chooses the overlay window alpha. Below Android 12 it is full opacity. Otherwise it is the
 * system's maximum obscuring opacity for touch, with a fallback of 0.8 when that value is invalid
 * or reading it fails.
 */
package com.dorrorio.overlay

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build

object OverlayOpacityPolicy {
    fun effectiveWindowAlpha(context: Context): Float =
        resolve(Build.VERSION.SDK_INT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(InputManager::class.java).maximumObscuringOpacityForTouch
            } else {
                1.0f
            }
        }

    internal fun resolve(sdk: Int, maximumOpacity: () -> Float): Float {
        if (sdk < Build.VERSION_CODES.S) return 1.0f
        return try {
            val value = maximumOpacity()
            // For example, 0.8 is kept, while 1.5 or NaN becomes 0.8.
            if (value.isFinite() && value in 0.0f..1.0f) value else 0.8f
        } catch (e: RuntimeException) {
            0.8f
        }
    }
}
