/*
 * Shows one patient's ID, name, gender and date of birth in a full-screen dialog and reports the
 * user's yes or no to onConfirm. The fields are filled once in onCreate from the patient passed
 * in. Each button dismisses the dialog before invoking the callback, so the caller's handler runs
 * with the dialog already closing.
 */
package com.ralbelor.v2.he.findpatient

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import com.ralbelor.R
import com.ralbelor.api.models.he.Patient
import com.google.android.material.textfield.TextInputLayout

class PatientInfoDialog(
    context: Context,
    private val patient: Patient,
    private val onConfirm: (Boolean) -> Unit
) :
    Dialog(context, R.style.DialogMaterialTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_patient_info)

        findViewById<TextInputLayout>(R.id.tilPatientId).editText?.setText(patient.id)
        findViewById<TextInputLayout>(R.id.tilPatientName).editText?.setText(patient.name)
        findViewById<TextInputLayout>(R.id.tilGender).editText?.setText(patient.gender)
        findViewById<TextInputLayout>(R.id.tilDob).editText?.setText(patient.dob)

        findViewById<AppCompatButton>(R.id.btnNo).setOnClickListener {
            dismiss()
            onConfirm.invoke(false)
        }

        findViewById<AppCompatButton>(R.id.btnYes).setOnClickListener {
            dismiss()
            onConfirm.invoke(true)
        }
    }

    /**
     * The size is set in onStart, once the window is attached, so the dialog fills the screen
     * instead of wrapping its content.
     */
    override fun onStart() {
        super.onStart()
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
