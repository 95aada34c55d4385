/*
 * Runs the code-entry step of registration, reading the phone, email and delivery method from the
 * hosting RegisterActivity. A mask listener on the code field keeps `code` current and enables
 * Next once it is non-empty. Next, or the keyboard Done action, calls verifyCode, which checks the
 * code through the phone or email endpoint on an IO thread and handles the reply on the main
 * thread. The resend link asks for confirmation before requesting a new code. Both requests keep
 * their subscription in `disposable`, which is disposed when the view is torn down.
 */
package com.ralbelor.v2.register

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.redmadrobot.inputmask.MaskedTextChangedListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class VerifyCodeFragment : BaseFragment() {
    /**
     * Holds only the digits the mask extracts, without formatting; it stays empty until the user
     * types.
     */
    private var code = ""
    private var maskedListener: MaskedTextChangedListener? = null

    private lateinit var apiService: ApiService
    /**
     * Each new request replaces this reference, so onDestroyView disposes only the most recently
     * started one.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The "[0000]" mask accepts up to four digits. maskFilled is ignored, so Next enables
        // after the first digit rather than after all four.
        maskedListener = MaskedTextChangedListener.installOn(
            requireView().findViewById<EditText>(R.id.etCode), "[0000]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                    code = extractedValue
                    requireView().findViewById<Button>(R.id.btnNext).isEnabled =
                        code.isNotEmpty()
                }
            }).also {
            // Sets the placeholder shown while the masked field is empty.
            requireView().findViewById<EditText>(R.id.etCode).hint = "- - - -"
        }

        // Done triggers Next only while it is enabled; returning false otherwise leaves the action
        // to the default handling.
        requireView().findViewById<EditText>(R.id.etCode).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (requireView().findViewById<Button>(R.id.btnNext).isEnabled) {
                    requireView().findViewById<Button>(R.id.btnNext).callOnClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // Posting defers the focus request until the field is attached and laid out.
        requireView().findViewById<EditText>(R.id.etCode).post { requireView().findViewById<EditText>(R.id.etCode).requestFocus() }

        requireView().findViewById<TextView>(R.id.tvEnterCode).setText(if (verifyCodeMethod == "phone") R.string.enter_verification_code else R.string.enter_verification_code_email)

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener { verifyCode() }
        requireView().findViewById<TextView>(R.id.tvResendCode).setOnClickListener { confirmResendCode() }

        // Matches the button to the current code before any typing, so a fresh view starts with
        // Next disabled.
        requireView().findViewById<Button>(R.id.btnNext).isEnabled = code.isNotEmpty()

        apiService = RestClient.getInstance().createService(ApiService::class.java)
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Verification Code", VerifyCodeFragment::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only in landscape, each keyboard open or close scrolls the root ScrollView to the
        // bottom, keeping the field and button visible. The post waits for the resize to settle,
        // and any failure is printed and ignored.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                KeyboardVisibilityEvent.setEventListener(
                    requireActivity(),
                    viewLifecycleOwner,
                    object : KeyboardVisibilityEventListener {
                        override fun onVisibilityChanged(isOpen: Boolean) {
                            (view as? ScrollView)?.also {
                                it.post { it.fullScroll(View.FOCUS_DOWN) }
                            }
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Hides the keyboard and shows loading before the call. Every outcome hides loading again on
     * the main thread.
     */
    private fun verifyCode() {
        hideKeyboard(requireView().findViewById<EditText>(R.id.etCode))
        showLoading()

        // Any method other than "phone" uses the email endpoint and address.
        disposable = if (verifyCodeMethod == "phone") {
            apiService.confirmVerificationCode(phone, verifyCodeMethod, code)
        } else {
            apiService.confirmVerificationCodeEmail(email, verifyCodeMethod, code)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                hideLoading()

                // On success the activity advances the flow; if the host is not a
                // RegisterActivity, nothing happens.
                if (response.success) {
                    (activity as? RegisterActivity)?.verifyCodeDone()
                } else {
                    showError(response.error)
                }
            }, { e ->
                hideLoading()
                e.printStackTrace()
                showError(getString(R.string.unknown_error))
            })
    }

    private fun resendCode() {
        showLoading()

        disposable = if (verifyCodeMethod == "phone") {
            apiService.sendVerificationCode(phone, verifyCodeMethod)
        } else {
            apiService.sendVerificationCodeEmail(email, verifyCodeMethod)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                hideLoading()

                if (response.success) {
                    // requireContext throws if the reply arrives after the fragment is detached.
                    Toast.makeText(requireContext(), R.string.resend_verification_code_success, Toast.LENGTH_SHORT).show()
                } else {
                    showError(response.error)
                }
            }, { e ->
                hideLoading()
                e.printStackTrace()
                showError(getString(R.string.unknown_error))
            })
    }

    private fun confirmResendCode() {
        // The confirmation names the destination, phone or email, chosen by the same method check
        // the requests use.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(
                R.string.resend_code_format,
                if (verifyCodeMethod == "phone") phone else email
            ))
            .setPositiveButton(R.string.yes) { _, _ -> resendCode() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Without a RegisterActivity host, these fall back to "phone" and empty strings.
     */
    private val verifyCodeMethod: String
        get() = (activity as? RegisterActivity)?.verifyCodeMethod ?: "phone"

    private val phone: String
        get() = (activity as? RegisterActivity)?.phone ?: ""

    private val email: String
        get() = (activity as? RegisterActivity)?.email ?: ""

    override fun onDestroyView() {
        // Runs before super.onDestroyView, while requireView still returns the view.
        maskedListener?.let { requireView().findViewById<EditText>(R.id.etCode).removeTextChangedListener(it) }
        requireView().findViewById<EditText>(R.id.etCode).onFocusChangeListener = null

        super.onDestroyView()

        // Disposing stops pending replies from touching the destroyed view; clearing the field
        // drops the finished subscription.
        disposable?.dispose()
        disposable = null
    }
}
