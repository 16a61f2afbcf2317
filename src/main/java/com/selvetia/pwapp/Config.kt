/*
 * Holds the server base address, the background image address built from it, and the selectable
 * languages, with English marked as the default.
 */
package com.selvetia.pwapp

object Config {
    const val BASE_URL = "http://localhost:8080/"
    const val bgImageDownloadUrl = BASE_URL + "bg.png"
    val languagesItems = listOf(LanguagesItem(1, "en", "English", true), LanguagesItem(2, "fa", "فارسی", false))
}

data class LanguagesItem(val id: Int, val iso: String?, val name: String?, val isDefault: Boolean)
