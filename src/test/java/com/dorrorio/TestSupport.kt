package com.dorrorio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.dorrorio.model.ClockSettings
import com.dorrorio.preferences.AppPreferences
import com.dorrorio.preferences.settingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: ClockApplication get() = RuntimeEnvironment.getApplication() as ClockApplication

/** Runs the main looper until the condition holds; DataStore works on its own threads. */
fun settle(condition: () -> Boolean) {
    repeat(1_000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(5)
    }
    throw AssertionError("condition not reached")
}

fun saved(): ClockSettings = runBlocking { app.preferences.settings.first() }

/** The DataStore lives as long as the test process, so each test starts from these settings. */
fun store(settings: ClockSettings, extra: (MutablePreferences) -> Unit = {}) = runBlocking {
    app.settingsStore.edit { it.clear(); AppPreferences.encode(it, settings); extra(it) }
}

/** The view and every view below it, in drawing order. */
fun descendants(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

fun texts(view: View): List<String> = descendants(view).filterIsInstance<TextView>().map { it.text.toString() }
