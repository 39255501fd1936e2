package com.dorrorio.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Renaming the file leaves saved settings behind. The delegate keeps one DataStore per process.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "clock_settings")
