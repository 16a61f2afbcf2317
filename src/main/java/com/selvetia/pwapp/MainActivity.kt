/*
 * Prepares the preferences and any saved language, then shows the login dialog with the device's
 * default web user agent.
 */
package com.selvetia.pwapp

import android.os.Bundle
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before languageCode is read, because that getter needs the initialized prefs.
        PrefsManager.init(this)
        LocaleHelper.setLocale(this, PrefsManager.languageCode)
        // Skipped on recreation, where the fragment manager restores the dialog itself.
        if (savedInstanceState == null)
            LoginDialog.newInstance(WebSettings.getDefaultUserAgent(this)).show(supportFragmentManager, "login")
    }
}
