/*
 * Builds a context whose resources use the locale of a chosen AppLanguage, changing a copy of the
 * base configuration so the base context keeps its own.
 */
package com.dorrorio.util

import android.content.Context
import android.content.res.Configuration
import com.dorrorio.model.AppLanguage
import java.util.Locale

object LanguageResources {
    fun locale(language: AppLanguage): Locale = language.locale()

    fun context(base: Context, language: AppLanguage): Context {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale(language))
        return base.createConfigurationContext(configuration)
    }
}
