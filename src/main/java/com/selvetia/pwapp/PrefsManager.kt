/*
 * Stores the chosen language in a private preferences file and applies it as the default locale
 * and the context's resource configuration. init must run before any other PrefsManager member is
 * used, because prefs is lateinit.
 */
package com.selvetia.pwapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object PrefsManager {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("prefs", 0)
    }

    val languageCode get() = prefs.getString("languageCode", null)
    fun putLanguageCode(code: String?) = prefs.edit().putString("languageCode", code).apply()
    fun putLanguageId(id: Int) = prefs.edit().putInt("languageId", id).apply()
}

object LocaleHelper {
    fun setLocale(context: Context, iso: String?) {
        // A null iso returns without changing anything.
        val locale = Locale(iso ?: return)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
