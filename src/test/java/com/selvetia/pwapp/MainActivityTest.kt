/*
 * Robolectric tests that drive MainActivity's login dialog against a local server. The server is
 * started from a Python script once for the whole class, with a fixed verification code, and its
 * output goes to a log file the tests read. Each test builds a fresh activity, clicks and types
 * through the dialog's views, and pumps the paused main looper so posted LiveData updates and
 * timers run.
 */
package com.selvetia.pwapp

import android.os.Looper.getMainLooper
import android.text.InputType.*
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.selvetia.pwapp.R.id.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import java.io.File
import java.time.Duration.ofSeconds
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        val log = File("target/server.log")
        lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ProcessBuilder("python3", "stubs/server.py").redirectOutput(log).apply { environment()["VERIFY_CODE"] = "12345" }.start()
            // This fixed pause gives the server time to start listening before the first request.
            Thread.sleep(1500)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    var controller = start()
    val activity get() = controller.get()
    val dialog get() = activity.supportFragmentManager.findFragmentByTag("login") as LoginDialog?
    val model get() = ViewModelProvider(activity).get(MainActivityViewModel::class.java)

    val looper = shadowOf(getMainLooper())

    fun <T : View> view(id: Int): T = dialog!!.requireView().findViewById(id)!!
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * Idling after the click runs anything the click posted to the main looper.
     */
    fun click(id: Int) = view<View>(id).performClick().also { looper.idle() }

    fun waitUntil(condition: () -> Boolean) {
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the looper each time so values
        // posted from request threads are delivered. The final assert fails if the condition never
        // held.
        repeat(100) { if (!condition()) Thread.sleep(50).also { looper.idle() } }
        assertTrue(condition())
    }

    fun logIn(username: String) {
        type(usernameInput, username)
        type(passwordInput, "pw")
        click(btnLogin)
        waitUntil { view<View>(verifyView).isShown }
    }

    @Test
    fun startShowsLoginViewThenBackCloses() {
        assertEquals(listOf(true, "English"), listOf(view<View>(loginView).isShown, text(textLanguage)))
        waitUntil { view<ImageView>(bgImage).drawable != null }
        click(backBtn)
        assertNull(dialog)
    }

    @Test
    fun endIconSwitchesPhoneAndText() {
        // Gathers input type, visible prefix text and the model prefix so that each toggle is
        // checked in one assertion.
        val state = { listOf(view<EditText>(usernameInput).inputType, text(textinput_prefix_text), model.usernamePrefix.value) }
        click(text_input_end_icon)
        assertEquals(listOf(TYPE_CLASS_PHONE, "+98", "+98"), state())
        click(text_input_end_icon)
        assertEquals(listOf(TYPE_CLASS_TEXT, "", ""), state())
    }

    @Test
    fun twoStepLogin() {
        click(text_input_end_icon)
        logIn("912")
        // The log line shows the prefix from the end icon joined to the typed number, "+98" plus
        // "912".
        assertTrue(log.readText().contains("code 12345 for +98912 ("))
        type(activationCodeInput, "12345")
        click(btnVerify)
        waitUntil { dialog == null }
        // Expects a 32-character loginSuccess body and the activation code cleared after success.
        assertEquals(listOf(32, ""), listOf(model.loginSuccess.value!!.length, model.activationCode.value))
    }

    @Test
    fun resendCountsDownThenSendsAgain() {
        logIn("sara")
        val resend = { listOf(view<View>(btnResend).isEnabled, text(btnResend)) }
        click(btnResend)
        assertEquals(listOf(false, "Resend code in 60 s"), resend())
        looper.idleFor(ofSeconds(60))
        assertEquals(listOf(true, "Resend code"), resend())
        click(btnResend)
        // Splitting on the phrase gives 3 pieces exactly when it appears twice in the log.
        waitUntil { log.readText().split("for sara ").size == 3 }
        type(activationCodeInput, "12345")
        click(btnVerify)
        waitUntil { dialog == null }
        looper.idleFor(ofSeconds(60))
    }

    @Test
    fun languageChoiceIsSavedAndApplied() {
        val first = activity
        click(textLanguage)
        val list = (getLatestDialog() as AlertDialog).listView
        // Position 1 is the second entry of Config.languagesItems.
        list.performItemClick(null, 1, 1)
        // A new activity instance is expected, and the fetched script must equal that language's
        // file.
        waitUntil { activity !== first && model.jsStaticContent.value == File("stubs/static/fa.js").readText() }
        assertEquals("فارسی", text(textLanguage))
        // Resets the default locale so the next assertion passes only if the saved choice is
        // reapplied on start.
        Locale.setDefault(Locale.ROOT)
        controller = start()
        assertEquals(listOf("fa", "فارسی"), listOf(Locale.getDefault().language, text(textLanguage)))
    }

    @Test
    fun socialButtonsOpenTheirPages() {
        for ((button, url) in listOf(fb to "https://www.facebook.com/", tv to "https://twitter.com/",
                insta to "https://www.instagram.com/", tel to "https://telegram.org/")) {
            click(button)
            // Each click must start an activity whose data is that button's page address.
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
    }
}
