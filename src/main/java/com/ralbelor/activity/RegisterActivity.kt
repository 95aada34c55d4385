/*
 * Hosts a step-by-step sign-up flow in which each fragment reports back through a public method
 * that stores its data on the activity and swaps in the next fragment: invite code, organization
 * info, phone or email, code check, then profile. Fragments read the shared fields and the FCM
 * token from here. The finished credentials go back to the caller as the activity result.
 */
package com.ralbelor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.ralbelor.R
import com.ralbelor.api.models.Organization
import com.ralbelor.api.models.User
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.v2.register.InviteCodeFragment
import com.ralbelor.v2.register.OrgInfoFragment
import com.ralbelor.v2.register.RegisterPhoneFragment
import com.ralbelor.v2.register.SetupProfileFragment
import com.ralbelor.v2.register.VerifyCodeFragment
import com.google.firebase.messaging.FirebaseMessaging

class RegisterActivity : BaseActivity() {

    var org: Organization? = null
    var inviteCode: String? = null
    var user: User? = null

    var phone: String? = null
    var _email: String? = null
    var verifyCodeMethod = ""
    /**
     * Stays empty until the asynchronous token fetch started in onCreate succeeds.
     */
    var fcmToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        supportActionBar?.hide()

        // Fetch the FCM registration token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("Ralbelor", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            if (token != null) {
                fcmToken = token
            }
        }

        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }

        addFragment(InviteCodeFragment())
    }

    override fun getActionBarLayout(): Int = R.layout.actionbar_empty

    /**
     * replace keeps one fragment in the container, and each step is pushed on the back stack under
     * its class name so Back returns to the previous step.
     */
    private fun addFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fltContainer, fragment)
            .apply {
                if (addToBackStack) {
                    addToBackStack(fragment.javaClass.simpleName)
                }
            }
            .commitAllowingStateLoss()
    }

    fun checkInviteCodeDone(org: Organization, code: String?, user: User?) {
        this.org = org
        this.inviteCode = code
        this.user = user
        addFragment(OrgInfoFragment())
    }

    fun orgInfoDone() {
        addFragment(RegisterPhoneFragment())
    }

    fun setPhoneDone(method: String, phone: String) {
        verifyCodeMethod = method
        // Only the exact value "phone" stores the contact as a phone number; any other method
        // keeps it as email.
        if (method == "phone") {
            this.phone = phone
        } else {
            _email = phone
        }
        addFragment(VerifyCodeFragment())
    }

    fun verifyCodeDone() {
        addFragment(SetupProfileFragment())
    }

    fun registerDone(username: String, password: String) {
        val intent = Intent()
        intent.putExtra("ralbelor.Username", username)
        intent.putExtra("ralbelor.Password", password)
        setResult(Activity.RESULT_OK, intent)
        finish()

        // A google_id extra marks the sign-up as a Google one for tracking.
        val loginMethod = if (getGoogleId() != null) "google" else "email"
        TrackingHelper.trackEvent("sign_up",
            Pair("method", loginMethod))
    }

    fun getGoogleId(): String? {
        return intent.getStringExtra("google_id")
    }

    /**
     * Picks the email typed in this flow first, then the invite user's email, then the intent
     * extra, which may be null.
     */
    val email: String? get() {
        if (!_email.isNullOrEmpty()) {
            return _email!!
        } else if (!user?.email.isNullOrEmpty()) {
            return user!!.email
        }
        return intent.getStringExtra("email")
    }

    fun getFCMToken(): String {
        return fcmToken
    }

    override fun onBackPressed() {
        // With only the first step left, popping would leave an empty container, so the activity
        // closes instead.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
