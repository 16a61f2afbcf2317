/*
 * Shows a full-screen login dialog that shares an activity-scoped view model with the host
 * activity. The view model's showVerifyView value switches between the verification panel and the
 * login form, and a non-null loginSuccess value closes the dialog. A language picker built from
 * Config.languagesItems saves the chosen code and id, applies the locale and recreates the
 * activity. The resend button runs a 60-second countdown. After the countdown ends, a press
 * repeats the two-step login with the stored username, password and user agent, and restarts the
 * countdown.
 */
package com.selvetia.pwapp

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.selvetia.pwapp.databinding.DialogLoginBinding
import com.google.android.material.textfield.TextInputLayout

class LoginDialog : DialogFragment() {
    private lateinit var binding: DialogLoginBinding
    /**
     * Scoped to the host activity, so the dialog and the activity read and update the same
     * instance.
     */
    private val viewModel: MainActivityViewModel by activityViewModels()

    /**
     * Holds the display names of Config.languagesItems in the same order and is filled by
     * initLanguageDialog; reading it before that throws because it is lateinit.
     */
    lateinit var mLanguageNames: Array<String?>
    /**
     * Index preselected in the language picker; -1 means nothing is preselected.
     */
    var mSelectedLanguagePosition = -1
    private var mCountDownTimer: CountDownTimer? = null
    private var userAgent: String? = null

    companion object {
        const val USER_AGENT_KEY = "userAgent"
        private const val COUNTDOWN_DURATION = 60000L
        private const val COUNTDOWN_INTERVAL = 1000L

        /**
         * Stores the user agent in the arguments bundle, which the framework restores when it
         * recreates the fragment.
         */
        fun newInstance(userAgent: String): LoginDialog {
            val fragment = LoginDialog()
            val args = Bundle(1)
            args.putString(USER_AGENT_KEY, userAgent)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = DialogLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        userAgent = arguments?.getString(USER_AGENT_KEY)
        binding.userAgent = userAgent
        binding.backBtn.setOnClickListener { dismissAllowingStateLoss() }
        // Must run before langClick is used, because it fills mLanguageNames and
        // mSelectedLanguagePosition.
        binding.textLanguage.text = initLanguageDialog()
        binding.textLanguage.setOnClickListener { langClick() }

        binding.fb.setOnClickListener {
            val url = getString(R.string.facebook_url)
            // If the string resource is empty, pressing the button does nothing.
            if (url.isNotEmpty())
                openFacebook(it.context, url)
        }

        binding.tv.setOnClickListener {
            val url = getString(R.string.twitter_url)
            if (url.isNotEmpty())
                openTwitter(it.context, url)
        }

        binding.insta.setOnClickListener {
            val url = getString(R.string.instagram_url)
            if (url.isNotEmpty())
                openInstagram(it.context, url)
        }

        binding.tel.setOnClickListener {
            val url = getString(R.string.telegram_url)
            if (url.isNotEmpty())
                openTelegram(it.context, url)
        }

        // A non-null result first switches back to the login form, which also clears the
        // activation code, and then closes the dialog.
        viewModel.loginSuccess.observe(this, Observer {
            if (it != null) {
                showVerifyView(false)
                dismiss()
            }
        })

        binding.toolbar.setNavigationOnClickListener {
            showVerifyView(false)
        }

        binding.username.endIconMode = TextInputLayout.END_ICON_CUSTOM
        binding.username.setEndIconDrawable(R.drawable.ic_phone)

        // The end icon switches the username field between text (email) and phone input
        binding.username.setEndIconOnClickListener {
            // Only an input type exactly equal to TYPE_CLASS_TEXT counts as email mode; any other
            // value is switched back to plain text.
            val isEmailAuth = binding.usernameInput.inputType == InputType.TYPE_CLASS_TEXT
            binding.usernameInput.inputType = if (isEmailAuth) {
                // The prefix is stored in the view model and shown on the field, so both hold the
                // same value; the else branch clears both.
                viewModel.usernamePrefix.value = "+98"
                binding.username.setEndIconDrawable(R.drawable.ic_email)
                binding.username.prefixText = viewModel.usernamePrefix.value
                InputType.TYPE_CLASS_PHONE
            } else {
                binding.username.prefixText = null
                viewModel.usernamePrefix.value = ""
                binding.username.setEndIconDrawable(R.drawable.ic_phone)
                InputType.TYPE_CLASS_TEXT
            }
        }

        // The verify panel is shown first; the observer registered next replaces this as soon as
        // the view model holds a value.
        binding.loginView.visibility = View.GONE
        binding.verifyView.visibility = View.VISIBLE

        viewModel.showVerifyView.observe(this, Observer {
            // A null value throws here, so showVerifyView must only ever hold true or false.
            showVerifyView(it!!)
        })

        binding.usernameInput.setHint(R.string.username)
        binding.passwordInput.setHint(R.string.password)

        Glide.with(this)
            .load(Config.bgImageDownloadUrl)
            .into(binding.bgImage)

        // The first press only starts the countdown; the listener that sends the request is
        // installed by onFinish.
        binding.btnResend.setOnClickListener { countDownForVerify() }
    }

    private fun showVerifyView(showWithVerify: Boolean) {
        if (showWithVerify) {
            binding.loginView.visibility = View.GONE
            binding.verifyView.visibility = View.VISIBLE

        } else {
            viewModel.activationCode.value = ""
            binding.loginView.visibility = View.VISIBLE
            binding.verifyView.visibility = View.GONE
        }
    }


    private fun langClick() {
        requireActivity().showSingleChoiceDialog(
                R.string.choose_language,
                mSelectedLanguagePosition,
                mLanguageNames,
                object : OnSingleChoiceItemClickListener {
                    override fun onItemClick(dialogInterface: DialogInterface, position: Int) {
                        // The position indexes Config.languagesItems directly, which works because
                        // mLanguageNames was built from that list in the same order.
                        val languageItem = Config.languagesItems[position]
                        val languageIso = languageItem.iso
                        val languageId = languageItem.id
                        // Static content reloads only when the item has an iso code, but the name,
                        // preferences and locale are updated either way.
                        languageIso?.let {
                            viewModel.loadJsStaticContent(languageIso, languageId)
                        }

                        binding.textLanguage.text = languageItem.name
                        PrefsManager.putLanguageCode(languageIso)
                        PrefsManager.putLanguageId(languageId)
                        LocaleHelper.setLocale(requireContext(), languageIso)
                        activity?.recreate()
                        mSelectedLanguagePosition = position
                    }
                }
        )

    }

    private fun initLanguageDialog(): String? {
        var currentLanguage: String? = null
        var defaultLangItem: LanguagesItem? = null
        val languages = Config.languagesItems
        mLanguageNames = arrayOfNulls(languages.size)
        // If several items are marked as default, the last one wins.
        for (i in 0 until languages.size) {
            mLanguageNames[i] = languages[i].name
            if (languages[i].isDefault)
                defaultLangItem = languages[i]
        }

        // If the saved code matches the third item, this yields that item and 2; if nothing
        // matches, the item is null and the position is -1.
        val (selectedLangItem, selectedLangPosition) = getSelectedLangAndPosition(PrefsManager.languageCode)

        if (selectedLangItem != null)
            currentLanguage = selectedLangItem.name

        mSelectedLanguagePosition = selectedLangPosition;
        // Fall back to the default language when the saved one is not available
        if (currentLanguage.isNullOrEmpty() && defaultLangItem != null) {
            currentLanguage = defaultLangItem.name
            // Reset to -1 so the picker preselects nothing, because the name shown is the default
            // and not a saved choice.
            mSelectedLanguagePosition = -1;
        }

        // Returns null when neither a saved language nor a default language is found.
        return currentLanguage
    }

    override fun onDestroyView() {
        // Cancelling here stops onTick and onFinish from writing to the binding after the view is
        // destroyed.
        mCountDownTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * Each call cancels the earlier timer, then builds and starts a new one.
     */
    private fun countDownForVerify() {
        mCountDownTimer?.cancel()
        mCountDownTimer = object : CountDownTimer(COUNTDOWN_DURATION, COUNTDOWN_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                binding.btnResend.isEnabled = false
                val content = resources.getString(R.string.text_resend_code)
                // Integer division gives whole seconds, so 59400 ms left is shown as 59.
                binding.btnResend.text = String.format(content, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                binding.btnResend.isEnabled = true
                binding.btnResend.text = getString(R.string.text_pass_resend_code)
                // Replaces the listener that only started the countdown, so later presses send the
                // login request.
                binding.btnResend.setOnClickListener {
                    // Throws if the username, the password or userAgent is null when the button is
                    // pressed.
                    viewModel.twoStepLogin(
                            User(
                                    viewModel.username.value!!,
                                    viewModel.password.value!!
                            ),
                            userAgent!!
                    );
                    // Restarts the same timer object, whose onFinish installs this listener again.
                    mCountDownTimer?.start();
                }

            }
        }
        mCountDownTimer!!.start()
    }

    private fun getSelectedLangAndPosition(lang: String?): Pair<LanguagesItem?, Int> {
        val languages = Config.languagesItems
        // Matches by equal iso codes, so a null lang matches an item whose iso is null; with no
        // match, indexOf receives null and yields -1.
        val languagesItem = languages.firstOrNull { lang == it.iso }
        return Pair(languagesItem, languages.indexOf(languagesItem))
    }
}
