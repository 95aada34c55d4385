/*
 * Asks the backend to send a verification code to either a phone number or an email address, and
 * tvSwitchMethod toggles between the two. verifyMethod decides which field is visible, which rule
 * enables Next and which API call sendVerifyCode makes. The phone value comes from the input mask
 * listener, not from the raw text. On success, the method and the address go to
 * RegisterActivity.setPhoneDone; failures show an error. The mask watcher and the subscription are
 * released in onDestroyView.
 */
package com.ralbelor.v2.register

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.util.Util
import com.redmadrobot.inputmask.MaskedTextChangedListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_phone.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class RegisterPhoneFragment : BaseFragment() {

    /**
     * Holds "phone" or "email" and is also sent to the server. It outlives the view, and
     * onViewCreated re-applies it through setVerifyMethod.
     */
    private var verifyMethod = "phone"
    /**
     * Digits only, without dashes: typing 1234567890 shows 123-456-7890 but stores "1234567890".
     */
    private var phone = ""
    private lateinit var apiService: ApiService
    private var disposable: Disposable? = null
    /**
     * Kept so onDestroyView can detach it from etPhone.
     */
    private var maskedListener: MaskedTextChangedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listener = object : MaskedTextChangedListener.ValueListener {
            override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                // Runs on every edit, so phone follows the digits entered so far and Next is
                // re-evaluated each time.
                phone = extractedValue
                checkValid()
            }
        }
        // Each [000] block takes three digits and [0000] takes four, with the dashes inserted
        // literally; the returned listener is kept for later removal.
        maskedListener = MaskedTextChangedListener.installOn(
                etPhone,
                "[000]-[000]-[0000]",
                listener
        )

        etPhone.hint = "123-456-7890"

        // Rechecked on every edit, even in phone mode, where checkValid ignores the email field.
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkValid()
            }
        })

        etPhone.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && btnNext.isEnabled) {
                btnNext.callOnClick()
                true
            } else {
                false
            }
        }
        etEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && btnNext.isEnabled) {
                btnNext.callOnClick()
                true
            } else {
                false
            }
        }

        (activity as? RegisterActivity)?.email?.let {
            etEmail.setText(it)
            etEmail.isEnabled = it != (activity as? RegisterActivity)?.user?.email
        }

        btnNext.setOnClickListener {
            sendVerifyCode()
        }
        tvSwitchMethod.setOnClickListener {
            setVerifyMethod(if (verifyMethod == "phone") "email" else "phone")
        }

        apiService = RestClient.getInstance().createService(ApiService::class.java)
        // Applies the current method to the labels and visibility before the first validation,
        // which also restores a method chosen before the view was recreated.
        setVerifyMethod(verifyMethod)
        checkValid()
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Enter Phone/Email", RegisterPhoneFragment::class.java)
    }

    /**
     * In landscape only, each keyboard show or hide scrolls the root ScrollView to the bottom. The
     * scroll is posted so it runs after relayout. Any exception while registering is printed and
     * ignored.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                KeyboardVisibilityEvent.setEventListener(requireActivity(), viewLifecycleOwner, object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        (view as? ScrollView)?.apply {
                            post { fullScroll(ScrollView.FOCUS_DOWN) }
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * In phone mode, any extracted digit enables Next; in email mode, Util.isValidEmail on the
     * trimmed text decides.
     */
    private fun checkValid() {
        if (verifyMethod == "phone") {
            btnNext.isEnabled = phone.isNotEmpty()
        } else {
            btnNext.isEnabled = Util.isValidEmail(etEmail.text!!.trim())
        }
    }

    /**
     * Any value other than "email" falls back to phone mode. verifyMethod is assigned before
     * checkValid so that validation uses the new mode.
     */
    private fun setVerifyMethod(method: String) {
        if (method == "email") {
            tvEnterPhoneOrEmail.setText(R.string.enter_email)
            tvSendMessage.setText(R.string.send_text_message_email)
            tvSwitchMethod.setText(R.string.use_phone)
            etEmail.visibility = View.VISIBLE
            etPhone.visibility = View.GONE
        } else {
            tvEnterPhoneOrEmail.setText(R.string.enter_phone)
            tvSendMessage.setText(R.string.send_text_message)
            tvSwitchMethod.setText(R.string.use_email)
            etEmail.visibility = View.GONE
            etPhone.visibility = View.VISIBLE
        }
        verifyMethod = method
        checkValid()
    }

    @SuppressLint("CheckResult")
    private fun sendVerifyCode() {
        hideKeyboard(etPhone)
        showLoading()

        val observable = if (verifyMethod == "phone") {
            apiService.sendVerificationCode(phone, verifyMethod)
        } else {
            apiService.sendVerificationCodeEmail(etEmail.text.toString().trim(), verifyMethod)
        }
        disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    hideLoading()

                    // The same value that was sent is handed to the activity, together with the
                    // method it was sent by.
                    if (response.success) {
                        if (verifyMethod == "phone") {
                            (activity as? RegisterActivity)?.setPhoneDone(verifyMethod, phone)
                        } else {
                            (activity as? RegisterActivity)?.setPhoneDone(verifyMethod, etEmail.text.toString().trim())
                        }
                    } else {
                        // Shows the server's own error text for a rejected request.
                        showError(response.error)
                    }
                }, { error ->
                    hideLoading()
                    error.printStackTrace()
                    showError(getString(R.string.unknown_error))
                })
    }

    /**
     * Detaches the mask watcher and clears the focus listener from etPhone, then disposes the
     * pending request so its callbacks never reach the destroyed view.
     */
    override fun onDestroyView() {
        maskedListener?.let {
            etPhone.removeTextChangedListener(it)
        }
        etPhone.onFocusChangeListener = null
        super.onDestroyView()
        disposable?.dispose()
        disposable = null
    }
}
