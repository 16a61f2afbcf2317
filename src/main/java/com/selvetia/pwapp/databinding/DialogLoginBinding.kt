/*
 * Wraps the inflated login dialog layout, looks up its views by id and wires them to
 * MainActivityViewModel. Setting viewModel connects the username, password and activation-code
 * fields in both directions. It also makes both the login and verify buttons call twoStepLogin
 * with the current values and userAgent. lifecycleOwner must be set before viewModel, because bind
 * observes with it. userAgent is read at click time, so it may be set later.
 */
package com.selvetia.pwapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textfield.TextInputLayout
import com.selvetia.pwapp.MainActivityViewModel
import com.selvetia.pwapp.R
import com.selvetia.pwapp.User

/** Written by hand in place of data binding's generated class. */
class DialogLoginBinding(val root: View) {
    val bgImage: ImageView = find(R.id.bgImage)
    val backBtn: View = find(R.id.backBtn)
    val textLanguage: TextView = find(R.id.textLanguage)
    val loginView: View = find(R.id.loginView)
    val username: TextInputLayout = find(R.id.username)
    val usernameInput: TextView = find(R.id.usernameInput)
    val passwordInput: TextView = find(R.id.passwordInput)
    val fb: View = find(R.id.fb)
    val tv: View = find(R.id.tv)
    val insta: View = find(R.id.insta)
    val tel: View = find(R.id.tel)
    val verifyView: View = find(R.id.verifyView)
    val toolbar: Toolbar = find(R.id.toolbar)
    val btnResend: TextView = find(R.id.btnResend)

    var lifecycleOwner: LifecycleOwner? = null
    var userAgent: String? = null
    var viewModel: MainActivityViewModel? = null
        set(value) {
            field = value
            if (value == null) return
            bind(usernameInput, value.username)
            bind(passwordInput, value.password)
            bind(find(R.id.activationCodeInput), value.activationCode)
            for (button in listOf(R.id.btnLogin, R.id.btnVerify)) find<View>(button).setOnClickListener {
                value.twoStepLogin(User(value.username.value ?: "", value.password.value ?: ""), userAgent ?: "")
            }
        }

    /**
     * Throws if the layout lacks the id, so a missing view fails while the binding is being
     * constructed rather than on later use.
     */
    private fun <T : View> find(id: Int): T = root.findViewById(id)!!

    private fun bind(input: TextView, data: MutableLiveData<String>) {
        // Comparing the text first stops an echo. Typing sets data, the observer then sees equal
        // text and leaves the field and its cursor untouched.
        data.observe(lifecycleOwner!!) { if (it != input.text.toString()) input.text = it }
        input.doAfterTextChanged { data.value = it.toString() }
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogLoginBinding(inflater.inflate(R.layout.dialog_login, parent, attachToParent))
    }
}
