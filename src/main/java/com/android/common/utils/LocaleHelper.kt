package com.android.common.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * One saved language tag (e.g. "en", "zh-CN"); an empty tag keeps the system language.
 */
object LocaleHelper {
    private const val KEY_LOCALE = "app_locale"

    private fun savedLocale(): Locale? =
        getMMString(KEY_LOCALE).takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it) }

    fun applyAndPersist(context: Context, lang: String) {
        putMMString(KEY_LOCALE, lang)
        applyToResources(context)
    }

    /** Applies the saved language to the context's resources (the application's at start). */
    fun applyToResources(context: Context) {
        val locale = savedLocale() ?: return
        Locale.setDefault(locale)
        val res = context.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }

    /** A context with the saved language, for Activity.attachBaseContext. */
    fun wrap(context: Context): Context {
        val locale = savedLocale() ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
