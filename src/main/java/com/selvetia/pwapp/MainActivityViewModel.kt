/*
 * Holds the login form state as LiveData and talks to the server over HTTP on background threads.
 * twoStepLogin sends the form. A 202 reply sets showVerifyView so the code can be entered, and a
 * 200 reply publishes the body in loginSuccess. loadJsStaticContent fetches a language script into
 * jsStaticContent. Replies arrive off the main thread, so every update uses postValue.
 */
package com.selvetia.pwapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

data class User(val username: String, val password: String)

class MainActivityViewModel : ViewModel() {
    val username = MutableLiveData<String>()
    val password = MutableLiveData<String>()
    val usernamePrefix = MutableLiveData("")
    val activationCode = MutableLiveData("")
    val showVerifyView = MutableLiveData(false)
    val loginSuccess = MutableLiveData<String>()
    val jsStaticContent = MutableLiveData<String>()

    fun twoStepLogin(user: User, userAgent: String) {
        val form = listOf("username" to usernamePrefix.value + user.username, "password" to user.password, "code" to activationCode.value)
            .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        request("login", userAgent, form) { status, body ->
            if (status == 202) showVerifyView.postValue(true)
            if (status == 200) loginSuccess.postValue(body)
        }
    }

    fun loadJsStaticContent(iso: String, languageId: Int) =
        request("static/$iso.js?languageId=$languageId") { _, body -> jsStaticContent.postValue(body) }

    /**
     * Each call starts its own thread and calls onAnswer there. With a form, setting doOutput and
     * writing the body makes the request a POST. For error statuses, reading inputStream throws
     * IOException, so onAnswer is not called.
     */
    private fun request(path: String, userAgent: String? = null, form: String? = null, onAnswer: (Int, String) -> Unit) = thread {
        try {
            val connection = URL(Config.BASE_URL + path).openConnection() as HttpURLConnection
            userAgent?.let { connection.setRequestProperty("User-Agent", it) }
            form?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
            onAnswer(connection.responseCode, connection.inputStream.reader().readText())
        } catch (e: IOException) {
        }
    }
}
