/*
 * Profile settings screen that shows the app version and the logged-in user's name and email. Each
 * row click goes to another screen, a mail chooser, logout or account deletion. Deleting the
 * account runs through a confirm dialog and then deleteAccount, which calls the API on the io
 * scheduler and handles the reply on the main thread. On success, a non-cancelable dialog leads to
 * logout. The ApiService is created in onCreate before any listener can fire, and onDestroy
 * disposes the pending request.
 */
package com.ralbelor.v2.setting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.activeandroid.util.Log
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.BaseAppHandler
import com.ralbelor.app.UserInfo
import com.ralbelor.util.ActivityUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate; deleteAccount depends on it being set first.
     */
    private lateinit var service : ApiService
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setActionBarTitle(getString(R.string.profile_settings))
        // Prefixes "v" to whatever ActivityUtil.getVersion returns.
        findViewById<TextView>(R.id.tvVersion).text = String.format("v%s", ActivityUtil.getVersion(this))

        service = RestClient.getInstance().createService<ApiService>(ApiService::class.java)

        findViewById<ConstraintLayout>(R.id.grpProfile).setOnClickListener {
            val i = Intent(this, EditProfileActivity::class.java)
            startActivity(i)
        }

        findViewById<ConstraintLayout>(R.id.grpFavorite).setOnClickListener {
            val i = Intent(this, FavoritesActivity::class.java)
            // Forwards this activity's own intent extras to FavoritesActivity.
            i.putExtras(intent)
            startActivity(i)
        }

        findViewById<ConstraintLayout>(R.id.grpEditProfile).setOnClickListener {
            BaseAppHandler.getInstance().openEditProfile(this)
        }

        findViewById<ConstraintLayout>(R.id.grpChangePassword).setOnClickListener {
            val i = Intent(this, ChangePasswordActivity::class.java)
            startActivity(i)
        }

        findViewById<ConstraintLayout>(R.id.grpLogout).setOnClickListener {
            logout()
        }

        findViewById<ConstraintLayout>(R.id.grpContact).setOnClickListener {
            // The ACTION_SENDTO intent with a bare mailto: URI is used as the selector, which
            // limits the chooser to email apps, while the ACTION_SEND intent carries the recipient
            // and subject.
            val emailSelectorIntent = Intent(Intent.ACTION_SENDTO)
            emailSelectorIntent.data = Uri.parse("mailto:")

            var emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)))
            // The subject combines the app name and the current version, matching the text shown
            // in tvVersion.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about " +  getString(R.string.app_name)  +  " " + ActivityUtil.getVersion(this))
            emailIntent.selector = emailSelectorIntent

            val chooserIntent = Intent.createChooser(emailIntent, "Send email...")
            startActivity(chooserIntent)
        }


        findViewById<ConstraintLayout>(R.id.grpDeleteAccount).setOnClickListener {
            Log.d("SettingsActivity", "Delete account")
            // deleteAccount runs only from the dialog's positive button; cancelling just dismisses
            // the dialog.
            showDeleteAccountDialog(this) {
                deleteAccount()
            }
        }
    }


    private fun showDeleteAccountDialog(context: Context, onConfirmDelete: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.confirm_delete)
            .setMessage(getString(R.string.confirm_delete_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                // Execute delete account logic when the user confirms
                onConfirmDelete()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                // Dismiss the dialog if the user cancels
                dialog.dismiss()
            }
            .show()
    }

    internal fun deleteAccount(){
        showLoading()
        disposable = service.deleteAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                hideLoading()
                // A reply that arrives but has success false shows the server's error text instead
                // of the success dialog.
                if (res.success)
                    showSuccess()
                else
                    showError(res.error)

            }, { err ->
                hideLoading()
                // Network or parsing failures end here; hideLoading is called in both branches so
                // the loading state is always cleared.
                showError(err.localizedMessage)
                err.printStackTrace()
            })

    }


    private fun showSuccess() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.deleted))
        builder.setMessage(getString(R.string.status_deleted))
        builder.setPositiveButton(getString(R.string.ok)){_, _ ->
            logout()
        }
        // The dialog cannot be cancelled, so OK, which logs out, is the only way to leave it after
        // the account is deleted.
        builder.setCancelable(false)
        builder.show()
    }



    override fun onResume() {
        super.onResume()

        // Reads the user on every resume rather than once in onCreate, so the name and email
        // reflect UserInfo each time the screen returns to the foreground.
        val user = UserInfo.getUserLoggedIn()
        findViewById<TextView>(R.id.tvName).text = user.name
        findViewById<TextView>(R.id.tvEmail).text = user.email
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending delete reply from calling the dialog methods after the
        // activity is gone.
        disposable?.dispose()
    }
}
