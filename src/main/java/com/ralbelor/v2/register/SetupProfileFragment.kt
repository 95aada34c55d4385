/*
 * Drives the profile step of registration. It fills the name, username and email fields from the
 * hosting RegisterActivity, adds eye-icon toggles to both password fields, and builds tappable
 * policy links. It also adds one checkbox per registration message, and every one of these must be
 * ticked. Tapping Next, or pressing Done on the confirm-password keyboard, runs validate; only
 * when that passes is a RegisterInfo built and passed to register. register sends the profile
 * together with values read from RegisterActivity through apiService and keeps the subscription in
 * disposable. On success it hands the username and password back to the activity, and
 * onDestroyView disposes the subscription.
 */
package com.ralbelor.v2.register

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.text.Html
import com.ralbelor.R
import com.ralbelor.activity.ExternalLinkActivity
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.activity.RegisterInfo
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.util.ActivityUtil
import com.ralbelor.util.Util
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import java.util.Locale

/**
 * Every read of RegisterActivity state uses a safe cast, so in any other host activity those
 * values are skipped or sent as null.
 */
class SetupProfileFragment : BaseFragment() {
    /**
     * Assigned near the end of onViewCreated; register reaches it only through the Next button
     * wired in that same call, so it is set by then.
     */
    private lateinit var apiService: ApiService
    /**
     * Each register call replaces this with its newest request so onDestroyView can cancel it.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_setup_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? RegisterActivity)?.email?.let { email ->
            view.findViewById<EditText>(R.id.etEmail).apply {
                // A known email is shown and, when non-empty, both its group and field are
                // disabled so it is submitted as given; an empty email leaves the field editable.
                setText(email)
                if (email.isNotEmpty()) {
                    view.findViewById<LinearLayout>(R.id.grpEmail).isEnabled = false
                    view.findViewById<EditText>(R.id.etEmail).isEnabled = false
                }
            }
        }
        (activity as? RegisterActivity)?.user?.let {
            // Prefills names and username from the activity's user object; these fields stay
            // editable.
            view.findViewById<EditText>(R.id.etSurname).setText(it.lastName)
            view.findViewById<EditText>(R.id.etGivenName).setText(it.firstName)
            view.findViewById<EditText>(R.id.etUsername).setText(it.username)
        }
        // Done on the last field acts like tapping Next, so it goes through the same validation
        // and register path.
        view.findViewById<EditText>(R.id.etConfirmPassword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view.findViewById<Button>(R.id.btnNext).callOnClick()
                true
            } else false
        }

        // Usernames are always entered in lowercase
        view.findViewById<EditText>(R.id.etUsername).filters = arrayOf(object : InputFilter.AllCaps() {
            // Overriding filter replaces the AllCaps behavior entirely: each inserted chunk comes
            // back lowercased with Locale.ROOT, so typing or pasting "AbC" stores "abc" whatever
            // the device locale. Returning a plain String drops any spans the input carried.
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): String {
                return source.toString().lowercase(Locale.ROOT)
            }
        })
        view.findViewById<Button>(R.id.btnNext).setOnClickListener {
            // Nothing is sent unless every check in validate passes; validate shows its own error
            // message on failure.
            if (validate()) {
                val info = RegisterInfo(
                    view.findViewById<EditText>(R.id.etGivenName).text?.toString(),
                    view.findViewById<EditText>(R.id.etSurname).text?.toString(),
                    view.findViewById<EditText>(R.id.etUsername).text?.toString(),
                    view.findViewById<EditText>(R.id.etEmail).text?.toString(),
                    view.findViewById<EditText>(R.id.etPassword).text?.toString()
                )
                register(info)
            }
        }
        // Tapping the trailing eye icon toggles password visibility
        view.findViewById<EditText>(R.id.etPassword).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Drawable slot 2 is the end icon; a tap counts when rawX is at least right minus
                // the icon width minus 40. For example, with right 1000 and a 48-wide icon, rawX
                // must be 912 or more.
                if (event.rawX >= view.findViewById<EditText>(R.id.etPassword).right - view.findViewById<EditText>(R.id.etPassword).compoundDrawables[2].bounds.width() - 40) {
                    // Any input type other than the visible-password one counts as hidden, so the
                    // first tap always shows the password and the next tap hides it.
                    if (view.findViewById<EditText>(R.id.etPassword).inputType != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        view.findViewById<EditText>(R.id.etPassword).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        view.findViewById<EditText>(R.id.etPassword)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.ic_eye_disable,
                                0
                            )
                    } else {
                        // Hiding restores class text plus the password variation, while showing
                        // sets only the visible-password variation, which is the exact value the
                        // check above compares against.
                        view.findViewById<EditText>(R.id.etPassword).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        view.findViewById<EditText>(R.id.etPassword)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.ic_eye,
                                0
                            )
                    }
                    // The cursor is placed at the end of the text after the input type changes.
                    view.findViewById<EditText>(R.id.etPassword)
                        .setSelection(view.findViewById<EditText>(R.id.etPassword).text.length)
                    // Returning false lets the EditText still handle the touch itself, such as
                    // focus and cursor placement.
                    return@setOnTouchListener false
                }
            }
            return@setOnTouchListener false
        }
        // Same toggle as the password field, applied to the confirm field with its own state.
        view.findViewById<EditText>(R.id.etConfirmPassword).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.rawX >= view.findViewById<EditText>(R.id.etConfirmPassword).right - view.findViewById<EditText>(
                        R.id.etConfirmPassword
                    ).compoundDrawables[2].bounds.width() - 40
                ) {
                    if (view.findViewById<EditText>(R.id.etConfirmPassword).inputType != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        view.findViewById<EditText>(R.id.etConfirmPassword).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        view.findViewById<EditText>(R.id.etConfirmPassword)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.ic_eye_disable,
                                0
                            )
                    } else {
                        view.findViewById<EditText>(R.id.etConfirmPassword).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        view.findViewById<EditText>(R.id.etConfirmPassword)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.ic_eye,
                                0
                            )
                    }
                    view.findViewById<EditText>(R.id.etConfirmPassword)
                        .setSelection(view.findViewById<EditText>(R.id.etConfirmPassword).text.length)
                    return@setOnTouchListener false
                }
            }
            return@setOnTouchListener false
        }

        try {
            val str = getString(R.string.agree_policy)
            val spannableString = SpannableStringBuilder(str)
            getString(R.string.privacy_policy).let {
                // Each phrase is located inside the full agree_policy sentence; if it is absent,
                // indexOf gives -1, setSpan throws, and the catch leaves tvPrivacyPolicy without
                // the tappable text.
                val start = str.indexOf(it)
                spannableString.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        Intent(
                            requireContext(),
                            ExternalLinkActivity::class.java
                        ).apply {
                            // Both policy links open inside ExternalLinkActivity, which receives
                            // the title and URL under these extra keys.
                            putExtra("external_link_title", getString(R.string.privacy_policy))
                            putExtra(
                                "external_link",
                                getString(R.string.privacy_policy_url)
                            )
                            startActivity(this)
                        }
                    }
                }, start, start + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            getString(R.string.term_of_use).let {
                val start = str.indexOf(it)
                spannableString.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        Intent(
                            requireContext(),
                            ExternalLinkActivity::class.java
                        ).apply {
                            putExtra("external_link_title", getString(R.string.term_of_use))
                            putExtra(
                                "external_link",
                                getString(R.string.term_of_use_url)
                            )
                            startActivity(this)
                        }
                    }
                }, start, start + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // LinkMovementMethod routes taps to the ClickableSpans; without it their onClick never
            // fires.
            view.findViewById<TextView>(R.id.tvPrivacyPolicy).movementMethod = LinkMovementMethod.getInstance()
            view.findViewById<TextView>(R.id.tvPrivacyPolicy).setText(spannableString, TextView.BufferType.SPANNABLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Created before the user can tap Next, which is the only way register is reached.
        apiService = RestClient.getInstance().createService(ApiService::class.java)
        (activity as? RegisterActivity)?.org?.registrationMessages?.firstOrNull()?.let {
            if (it.isNotEmpty()) {
                val json = JSONObject(it)
                json.keys().forEach { key ->
                    if (key != "introduction") {
                        json.getJSONObject(key).getString("value")?.let { value ->
                            if (value.isNotEmpty()) {
                                val checkbox = CheckBox(context).apply {
                                    // Only the top padding changes, to 8; the other sides keep
                                    // their current values.
                                    setPadding(paddingLeft, 8, paddingRight, paddingBottom)
                                    gravity = Gravity.TOP
                                    try {
                                        // The value is treated as HTML, and each URLSpan it yields
                                        // is swapped by makeLinkClickable so links open inside the
                                        // app.
                                        val message = Html.fromHtml(value)
                                        val linkedTextSpannableBuilder = SpannableStringBuilder(
                                            message
                                        )
                                        val urls = linkedTextSpannableBuilder.getSpans(
                                            0,
                                            message.length,
                                            URLSpan::class.java
                                        )

                                        for (url in urls) {
                                            makeLinkClickable(linkedTextSpannableBuilder, url)
                                        }
                                        text = linkedTextSpannableBuilder
                                        movementMethod = LinkMovementMethod.getInstance()
                                    } catch (e: Exception) {
                                        // If building the linked text fails, the raw string is
                                        // shown without links.
                                        text = value
                                    }
                                    textSize = 16f
                                }
                                view.findViewById<LinearLayout>(R.id.grpMessages)
                                    .addView(
                                        checkbox,
                                        LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                        )
                                    )
                            }
                        }
                    }
                }
                // The container is made visible only when at least one checkbox was added;
                // otherwise it keeps its layout visibility.
                if (view.findViewById<LinearLayout>(R.id.grpMessages).childCount > 0) {
                    view.findViewById<LinearLayout>(R.id.grpMessages).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing one error. A missing view counts
     * as empty for the given-name and surname checks because of the != false test. The username
     * and password checks use == true instead, so a missing view passes them.
     */
    private fun validate(): Boolean {
        if (view?.findViewById<EditText>(R.id.etGivenName)?.text?.trim()?.isEmpty() != false) {
            showError(getString(R.string.name_empty_error))
            return false
        }
        if (view?.findViewById<EditText>(R.id.etSurname)?.text?.trim()?.isEmpty() != false) {
            showError(getString(R.string.name_empty_error))
            return false
        }
        if (view?.findViewById<EditText>(R.id.etUsername)?.text?.trim()?.isEmpty() == true) {
            showError(getString(R.string.username_empty_error))
            return false
        }
        // Email is optional: an empty field skips the format check, and a non-empty one must pass
        // Util.isValidEmail.
        if (view?.findViewById<EditText>(R.id.etEmail)?.length() ?: 0 > 0) {
            if (view?.findViewById<EditText>(R.id.etEmail)
                    ?.let { Util.isValidEmail(it.text) } != true
            ) {
                showError(getString(R.string.email_is_invalid))
                return false
            }
        }
        // Trimming applies only to this empty check. The match below compares untrimmed text, so
        // "abc " and "abc" count as different.
        if (view?.findViewById<EditText>(R.id.etPassword)?.text?.trim()?.isEmpty() == true) {
            showError(getString(R.string.password_empty_error))
            return false
        }
        if (view?.findViewById<EditText>(R.id.etPassword)?.text?.toString() != view?.findViewById<EditText>(R.id.etConfirmPassword)?.text?.toString()) {
            showError(getString(R.string.password_not_match_error))
            return false
        }
        // Every registration message checkbox must be ticked
        if ((view?.findViewById<LinearLayout>(R.id.grpMessages)?.childCount
                ?: 0) > 0
        ) {
            // Ticked boxes are reset to black as the loop advances. The first unticked box turns
            // red and stops validation, so later boxes keep their previous color. Children that
            // are not a CheckBox are skipped.
            for (i in 0 until (view?.findViewById<LinearLayout>(R.id.grpMessages)?.childCount ?: 0)) {
                (view?.findViewById<LinearLayout>(R.id.grpMessages)?.getChildAt(i) as? CheckBox)?.let {
                    if (it.isChecked) {
                        it.setTextColor(Color.BLACK)
                    } else {
                        it.setTextColor(Color.RED)
                        return false
                    }
                }

            }
        }
        return true
    }

    private fun register(registerInfo: RegisterInfo) {
        // Loading is shown before the request; both the success and the error callbacks hide it.
        showLoading()
        // The request runs on the IO scheduler and its result is delivered on the main thread,
        // where views may be touched. Values read from RegisterActivity are sent as null when
        // absent.
        disposable = apiService.register(
            "https://backend.app.example/api/register",
            (activity as? RegisterActivity)?.inviteCode,
            (activity as? RegisterActivity)?.phone,
            registerInfo.username,
            registerInfo.email,
            registerInfo.password,
            registerInfo.givenName,
            registerInfo.surname,
            (activity as? RegisterActivity)?.org?.identifier,
            (activity as? RegisterActivity)?.getGoogleId(),
            (activity as? RegisterActivity)?.fcmToken,
            ActivityUtil.getDeviceId(requireContext()),
            "3"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                // Either the success flag or code 200 counts as success, and the entered username
                // and password are then passed to registerDone. The !! operators require both to
                // be non-null at this point.
                if (it.success || it.code == 200) {
                    (activity as? RegisterActivity)?.registerDone(
                        registerInfo.username!!,
                        registerInfo.password!!
                    )
                } else {
                    // The server's errorMessage is shown as received.
                    showError(it.errorMessage)
                }
            }, {
                // Network or parsing failures show a generic error instead of server text.
                hideLoading()
                it.printStackTrace()
                showError(getString(R.string.unknown_error))
            })
    }

    override fun onResume() {
        super.onResume()
        // The screen is tracked every time the fragment resumes, not only on first display.
        TrackingHelper.trackScreen("Profile Registration", SetupProfileFragment::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending register call so its callbacks do not run after the view is gone.
        disposable?.dispose()
        disposable = null
    }

    // Replaces a URL span with one that opens the link inside the app
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        // The replacement span reuses the original's start, end and flags so it covers exactly the
        // same text.
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(context, ExternalLinkActivity::class.java).apply {
                    putExtra("external_link", span.url)
                    // The in-app viewer gets the link's URL and a single-space title, since the
                    // HTML supplies no title.
                    putExtra("external_link_title", " ")
                }
                startActivity(intent)
            }
        }
        // The new span is set before the URLSpan is removed, which leaves only the in-app handler
        // to respond to taps on that range.
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }
}
