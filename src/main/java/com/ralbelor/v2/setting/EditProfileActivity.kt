/*
 * Edits the signed-in user's profile. On creation it fetches the account details and switches
 * between a spinner, the form and an error panel whose retry button repeats the fetch. A
 * successful fetch fills the form and keeps the details. Save validates the four fields, then
 * sends them together with the username and email taken unchanged from the fetched details. On
 * success the logged-in user's display name is replaced from the response, a toast is shown and
 * the screen closes half a second later. Requests run on an IO thread, and their results are
 * handled on the main thread. The latest subscription is disposed in onDestroy.
 */
package com.ralbelor.v2.setting

import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.models.AccountDetail
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.UserInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_edit_profile.*

class EditProfileActivity : BaseActivity() {
    private lateinit var service: ApiService
    private var disposable: Disposable? = null
    // Written only by a successful load. update reads its username and email, which the form never
    // edits.
    private var accountDetail: AccountDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setActionBarTitle(getString(R.string.edit_profile))

        btnSave.setOnClickListener { update() }
        btnRetry.setOnClickListener { loadData() }

        service = RestClient.getInstance().createService(ApiService::class.java)

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun loadData() {
        pgbLoading.visibility = View.VISIBLE
        // INVISIBLE keeps the form's space in the layout while loading, whereas the error panel is
        // removed with GONE.
        vwContent.visibility = View.INVISIBLE
        vwError.visibility = View.GONE
        disposable = service.getAccountDetails()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                pgbLoading.visibility = View.GONE
                if (it.isOk) {
                    accountDetail = it.data
                    vwContent.visibility = View.VISIBLE
                    // The form is filled only when the response is OK; otherwise the error panel
                    // shows the server's message.
                    showData(it.data!!)
                } else {
                    vwError.visibility = View.VISIBLE
                    tvError.text = it.errorMessage
                }
            }, {
                // A transport failure shows the error panel but leaves tvError's text as it was.
                pgbLoading.visibility = View.GONE
                vwError.visibility = View.VISIBLE
                it.printStackTrace()
            })
    }

    // Fills the four fields from the loaded details. The title field is an AutoCompleteTextView
    // offered the titles string array, and clearing its keyListener stops keyboard input, so a
    // title can only be picked from that list.
    private fun showData(accountDetail: AccountDetail) {
        tilTitle.editText?.setText(accountDetail.title)
        tilFirstName.editText?.setText(accountDetail.givenName)
        tilLastName.editText?.setText(accountDetail.surname)
        tilPhone.editText?.setText(accountDetail.phone)

        (tilTitle.editText as AutoCompleteTextView).setAdapter(ArrayAdapter(
            this, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.titles)
        ))
        (tilTitle.editText as AutoCompleteTextView).keyListener = null
    }

    private fun update() {
        if (!validate()) return

        showLoading()
        // Argument order is username, surname, given name, phone, title, email, so surname comes
        // before given name.
        disposable = service.updateAccount(accountDetail!!.username,
            tilLastName.editText!!.text.trim().toString(),
            tilFirstName.editText!!.text.trim().toString(),
            tilPhone.editText!!.text.trim().toString(),
            tilTitle.editText!!.text.trim().toString(),
            accountDetail!!.email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                if (it.isOk) {
                    // The new display name comes from the response and is set to null when the
                    // response carries no data.
                    UserInfo.getUserLoggedIn().name = it.data?.displayName
                    Toast.makeText(this, R.string.update_profile_success, Toast.LENGTH_SHORT).show()
                    // finish is posted through btnSave's handler 500 ms later, after the toast has
                    // been shown.
                    btnSave.postDelayed({ finish() }, 500)
                } else {
                    showError(it.errorMessage)
                }
            }, {
                hideLoading()
                showError(it.localizedMessage)
                it.printStackTrace()
            })
    }

    // All four fields are required after trimming, so whitespace-only input fails. Every field has
    // its error set or cleared on each call.
    private fun validate(): Boolean {
        var isValid = true

        val title = tilTitle.editText?.text?.trim()
        if (title.isNullOrEmpty()) {
            tilTitle.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            tilTitle.error = null
        }

        val firstName = tilFirstName.editText?.text?.trim()
        if (firstName.isNullOrEmpty()) {
            tilFirstName.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            tilFirstName.error = null
        }

        val lastName = tilLastName.editText?.text?.trim()
        if (lastName.isNullOrEmpty()) {
            tilLastName.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            tilLastName.error = null
        }

        val phone = tilPhone.editText?.text?.trim()
        if (phone.isNullOrEmpty()) {
            tilPhone.error = getString(R.string.required_field_error)
            isValid = false
        } else {
            tilPhone.error = null
        }

        return isValid
    }
}
