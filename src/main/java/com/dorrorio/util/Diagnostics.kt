/*
 * Logs app events and failures under the "TVClock" tag, and keeps the resource entry name of the
 * latest failure message in private "diagnostics" preferences, so that lastError can turn it back
 * into text and clear can remove it.
 */
package com.dorrorio.util

import android.content.Context
import android.util.Log
import com.dorrorio.BuildConfig
import com.dorrorio.R

object Diagnostics {
    fun event(message: String) {
        if (BuildConfig.DEBUG) Log.i("TVClock", message)
    }

    fun failure(context: Context, message: Int, error: Exception? = null) {
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            .edit().putString("lastError", context.resources.getResourceEntryName(message)).apply()
        Log.w("TVClock", context.getString(message), error)
    }

    // The stored entry name is resolved back to a string resource; unknown or
    // non-"error_" entries fall back to the legacy message.
    fun lastError(context: Context): String? {
        val key = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            .getString("lastError", null) ?: return null
        val id = if (key.startsWith("error_")) context.resources
            .getIdentifier(key, "string", context.packageName) else 0
        return context.getString(id.takeIf { it != 0 } ?: R.string.error_legacy)
    }

    fun clear(context: Context) {
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            .edit().remove("lastError").apply()
    }
}
