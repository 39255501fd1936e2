/*
 * Selectable app languages, each with a display label and a BCP 47 tag that locale() parses into a
 * Locale.
 */
package com.dorrorio.model

import java.util.Locale

enum class AppLanguage(val tag: String, val label: String) {
    SIMPLIFIED_CHINESE("zh-CN", "简体中文"),
    TRADITIONAL_CHINESE("zh-TW", "繁體中文"),
    ENGLISH("en", "English");

    fun locale(): Locale = Locale.forLanguageTag(tag)
}
