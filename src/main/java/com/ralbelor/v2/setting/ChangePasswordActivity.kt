/*
 * Lets the signed-in user change their password. The save button runs validate, which flags every
 * bad field in one pass, and only then sends the username and the current, new and confirmation
 * passwords to the API on an IO thread. The result is handled on the main thread. On success the
 * locally stored password is replaced and a non-cancelable dialog leads to logout. A rejected
 * response shows its error message, and a transport failure shows the exception message. The one
 * live request is kept so onDestroy can dispose it.
 */
package com.ralbelor.v2.setting

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.UserInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {
    private lateinit var service: ApiService
    // Holds the latest update request so onDestroy can dispose it and no callback runs against a
    // destroyed activity.
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setActionBarTitle(getString(R.string.change_password))

        btnSave.setOnClickListener { update() }

        service = RestClient.getInstance().createService(ApiService::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun update() {
        // validate sets or clears the error on every field before returning, so the user sees all
        // problems at once and nothing is sent unless all three pass.
        if (!validate()) return

        showLoading()
        // The new password is read once so the same trimmed value is both sent and, on success,
        // stored through UserInfo.
        val newPassword = tilNewPassword.editText!!.text.trim().toString()
        disposable = service.updatePassword(
            UserInfo.getUsername(),
            tilCurrentPassword.editText!!.text.trim().toString(),
            newPassword,
            tilConfirmNewPassword.editText!!.text.trim().toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                // isOk separates a response the server answered but rejected from success; network
                // or parsing failures go to the second lambda instead.
                if (it.isOk) {
                    // The local password is replaced only after the server confirms, so a failed
                    // change leaves the stored credential untouched.
                    UserInfo.setPassword(newPassword)
                    showSuccess()
                } else {
                    showError(it.errorMessage)
                }
            }, {
                hideLoading()
                showError(it.localizedMessage)
                it.printStackTrace()
            })
    }

    // Each field is checked independently rather than returning early. For example, an empty
    // current password and a non-matching confirmation are both flagged in a single call.
    private fun validate(): Boolean {
        var isValid = true

        val currentPassword = tilCurrentPassword.editText?.text?.trim()
        if (currentPassword.isNullOrEmpty()) {
            tilCurrentPassword.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            tilCurrentPassword.error = null
        }

        val newPassword = tilNewPassword.editText?.text?.trim()?.toString()
        if (newPassword.isNullOrEmpty()) {
            tilNewPassword.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            tilNewPassword.error = null
        }

        val confirmNewPassword = tilConfirmNewPassword.editText?.text?.trim()?.toString()
        if (confirmNewPassword.isNullOrEmpty()) {
            tilConfirmNewPassword.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            // The match check runs only when the confirmation is non-empty, and it compares
            // trimmed text. "abc " therefore matches "abc", and an empty new password with
            // confirmation "abc" yields a required error on the new field and a mismatch error on
            // the confirmation.
            if (newPassword != confirmNewPassword) {
                tilConfirmNewPassword.error = getString(R.string.password_not_match_error)
                isValid = false
            } else {
                tilConfirmNewPassword.error = null
            }
        }

        return isValid
    }

    // The dialog cannot be dismissed by back or outside taps, so the only way out is OK, which
    // calls logout.
    private fun showSuccess() {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_password_success)
            .setMessage(R.string.sign_in_to_sync_data)
            .setPositiveButton(R.string.ok) { _, _ ->
                logout()
            }
            .setCancelable(false)
            .show()
    }
}
