/*
 * Persists the clock settings in a Preferences DataStore and exposes them as a stream of decoded
 * ClockSettings. decode fills a default for each missing or unrecognised key and normalizes the
 * result. update decodes the current values inside one edit transaction, applies the caller's
 * transform, then normalizes and encodes every field back. enqueue hands transforms to a single
 * consumer coroutine, so queued edits run one at a time in the order sent. enabledChanged fires on
 * the main thread when an update flips the enabled flag.
 */
package com.dorrorio.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dorrorio.R
import com.dorrorio.model.AppLanguage
import com.dorrorio.model.ClockColor
import com.dorrorio.model.ClockSettings
import com.dorrorio.model.ClockSize
import com.dorrorio.model.Corner
import com.dorrorio.util.Diagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file name, as DataStore forbids two stores
 * on the same file.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "clock_settings")

class AppPreferences(
    context: Context,
    private val enabledChanged: (Boolean) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val store = appContext.settingsStore
    // With unlimited capacity, trySend in enqueue neither suspends nor drops a transform for lack
    // of space.
    private val writes = Channel<(ClockSettings) -> ClockSettings>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var lastKnownLanguage: AppLanguage = AppLanguage.SIMPLIFIED_CHINESE
        private set

    val settings: Flow<ClockSettings> = store.data.map { preferences ->
        decode(preferences).also { lastKnownLanguage = it.language }
    }

    init {
        // Applies queued edits one after another; a failed edit is reported and the queue keeps going.
        scope.launch {
            for (transform in writes) {
                try { update(transform) } catch (error: Exception) {
                    // Cancellation is rethrown so the consumer stops with its scope instead of
                    // reporting it as a save failure.
                    if (error is CancellationException) throw error
                    Diagnostics.failure(appContext, R.string.error_save, error)
                }
            }
        }
    }

    // The caller doesn't wait for the write; a failure surfaces only through Diagnostics.failure.
    fun enqueue(transform: (ClockSettings) -> ClockSettings) { writes.trySend(transform) }

    // Suspends until the edit is stored and lets exceptions reach the caller, unlike enqueue.
    suspend fun update(transform: (ClockSettings) -> ClockSettings) {
        var oldEnabled = false
        val saved = store.edit { preferences ->
            val current = decode(preferences)
            oldEnabled = current.enabled
            encode(preferences, transform(current).normalized())
        }
        // Decoding the saved snapshot applies defaults and normalized again, so the language and
        // enabled flag match what settings readers get.
        val updated = decode(saved)
        lastKnownLanguage = updated.language
        // Example: stored enabled false and a transform setting it true calls enabledChanged(true)
        // once; leaving it unchanged calls nothing.
        if (oldEnabled != updated.enabled) {
            withContext(Dispatchers.Main.immediate) { enabledChanged(updated.enabled) }
        }
    }

    companion object {
        private fun Preferences.bool(key: String, default: Boolean) = this[booleanPreferencesKey(key)] ?: default
        private fun Preferences.int(key: String, default: Int) = this[intPreferencesKey(key)] ?: default
        /**
         * A missing key or a stored name matching no constant yields the default, so renaming a
         * constant resets that setting.
         */
        private inline fun <reified T : Enum<T>> Preferences.enum(key: String, default: T): T =
            enumValues<T>().firstOrNull { it.name == this[stringPreferencesKey(key)] } ?: default

        /**
         * An empty store decodes to these defaults, for example disabled, 24-hour, MEDIUM, WHITE
         * at opacity 100, TOP_RIGHT.
         */
        fun decode(p: Preferences): ClockSettings {
            return ClockSettings(
                enabled = p.bool("enabled", false),
                hour24 = p.bool("hour24", true),
                seconds = p.bool("seconds", false),
                date = p.bool("date", false),
                weekday = p.bool("weekday", false),
                size = p.enum("size", ClockSize.MEDIUM),
                color = p.enum("color", ClockColor.WHITE),
                opacity = p.int("opacity", 100),
                background = p.bool("background", true),
                backgroundOpacity = p.int("backgroundOpacity", 55),
                shadow = p.bool("shadow", true),
                corner = p.enum("corner", Corner.TOP_RIGHT),
                offsetX = p.int("offsetX", 0),
                offsetY = p.int("offsetY", 0),
                antiBurnIn = p.bool("antiBurnIn", true),
                startOnBoot = p.bool("startOnBoot", false),
                language = p.enum("language", AppLanguage.SIMPLIFIED_CHINESE),
            ).normalized()
        }
        /**
         * Every field is written, enums as name strings, the form decode's enum helper matches.
         */
        fun encode(p: MutablePreferences, s: ClockSettings) {
            mapOf("enabled" to s.enabled, "hour24" to s.hour24, "seconds" to s.seconds,
                "date" to s.date, "weekday" to s.weekday, "background" to s.background,
                "shadow" to s.shadow, "antiBurnIn" to s.antiBurnIn, "startOnBoot" to s.startOnBoot)
                .forEach { (k, v) -> p[booleanPreferencesKey(k)] = v }
            mapOf("opacity" to s.opacity, "backgroundOpacity" to s.backgroundOpacity,
                "offsetX" to s.offsetX, "offsetY" to s.offsetY).forEach { (k, v) -> p[intPreferencesKey(k)] = v }
            mapOf("size" to s.size.name, "color" to s.color.name, "corner" to s.corner.name,
                "language" to s.language.name).forEach { (k, v) -> p[stringPreferencesKey(k)] = v }
        }
    }
}
