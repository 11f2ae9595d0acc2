package com.lorvolia.base.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleUtil {

    /** Applies the language code ("en", "ar") to the default locale and to the context's resources. */
    fun setLocale(context: Context, lang: String) {
        // Takes a bare language code such as "en" or "ar", with no country.
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        // The layout direction follows the locale, so "ar" lays screens out right to left.
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
