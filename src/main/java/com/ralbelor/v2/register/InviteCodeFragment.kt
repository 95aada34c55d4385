/*
 * Collects an invite code and checks it with the backend. The Next button is enabled only while
 * the field has text, and the keyboard's Done key triggers it. The request runs on an IO thread
 * and its result comes back on the main thread. A valid code passes the organization, the code and
 * the user to RegisterActivity; otherwise an error is shown. The single subscription is disposed
 * with the view.
 */
package com.ralbelor.v2.register

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_invite_code.*

class InviteCodeFragment : BaseFragment() {
    // Holds the pending invite check so onDestroyView can cancel it; each new check replaces it.
    private var disposable: Disposable? = null
    private lateinit var apiService: ApiService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invite_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Done only submits when Next is enabled, so an empty code never reaches the server;
        // returning false leaves the key to default IME handling.
        etCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && btnNext.isEnabled) {
                btnNext.callOnClick()
                true
            } else {
                false
            }
        }
        etCode.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null or empty text disables Next; typing one character enables it, and
                // deleting it disables it again.
                btnNext.isEnabled = s?.isNotEmpty() == true
            }
        })

        btnNext.setOnClickListener {
            checkInviteCode()
        }

        // Clicks are delivered only after onViewCreated returns, so apiService is set before
        // checkInviteCode can run.
        apiService = RestClient.getInstance().createService(ApiService::class.java)
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Invite Code", InviteCodeFragment::class.java)
    }

    @SuppressLint("CheckResult")
    private fun checkInviteCode() {
        hideKeyboard(etCode)
        showLoading()
        // Read once here, and this same value is passed to RegisterActivity on success.
        val code = etCode.text?.toString()

        disposable = apiService.checkInviteCode("https://backend.example/api/check_invite_code", code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    hideLoading()
                    // The safe cast skips the callback when the host is not a RegisterActivity or
                    // the fragment is detached.
                    if (response.isOk) {
                        (activity as? RegisterActivity)?.checkInviteCodeDone(response.organization!!, code, response.user)
                    } else {
                        showError(response.errorMessage)
                    }
                }, { e ->
                    hideLoading()
                    e.printStackTrace()
                    showError(getString(R.string.unknown_error))
                })
    }

    // Disposing stops the main-thread callbacks from touching views that no longer exist.
    override fun onDestroyView() {
        super.onDestroyView()
        etCode.setOnEditorActionListener(null)
        disposable?.dispose()
        disposable = null
    }
}
