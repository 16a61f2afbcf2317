/*
 * Opens a web link, preferring the app whose package is given for each service.
 */
package com.selvetia.pwapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

fun openFacebook(context: Context, url: String) = open(context, url, "com.facebook.katana")
fun openTwitter(context: Context, url: String) = open(context, url, "com.twitter.android")
fun openInstagram(context: Context, url: String) = open(context, url, "com.instagram.android")
fun openTelegram(context: Context, url: String) = open(context, url, "org.telegram.messenger")

/**
 * Tries a copy of the intent restricted to the given package. If no activity handles it, the
 * unrestricted original is started, so any handler, such as a browser, can show the link.
 */
private fun open(context: Context, url: String, app: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    try {
        context.startActivity(Intent(intent).setPackage(app))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(intent)
    }
}
