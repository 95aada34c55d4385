/*
 * Launches the registration screen for a result and the profile questionnaire screen, building
 * each Intent from the caller's Activity and the stored profile.
 */
package com.ralbelor.app

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import com.ralbelor.activity.ProfileQuestionnaireActivity
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.db.model.ProcedureModel

class AppHandler : BaseAppHandler() {

    override fun openRegisterScreen(activity: Activity, requestCode: Int, extras: Map<String, Any>?) {
        val intent = Intent(activity, RegisterActivity::class.java)
        // Extras are passed only as strings, so any value that is not a String is put as null
        // under its key.
        extras?.forEach { (key, value) -> intent.putExtra(key, value as? String) }
        activity.startActivityForResult(intent, requestCode)
    }

    override fun openEditProfile(activity: Activity?) {
        val profile = ProcedureModel.getProfile()
        if (profile != null) {
            val userLoggedIn = UserInfo.getUserLoggedIn()
            val intent = Intent(activity, ProfileQuestionnaireActivity::class.java)
            // The caller's extras are copied first so the keys set below override matching ones; a
            // null activity throws here.
            intent.putExtras(activity!!.intent)
            intent.putExtra("ralbelor.PatientId", userLoggedIn.userName)
            intent.putExtra("procedure_id", profile.procedureId.toLong())
            intent.putExtra("questionnaire_name", profile.title)
            intent.putExtra("auto_close", false)
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, "Profile questionnaire not found", Toast.LENGTH_SHORT).show()
        }
    }
}
