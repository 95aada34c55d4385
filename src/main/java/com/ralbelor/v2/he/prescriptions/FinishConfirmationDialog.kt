package com.ralbelor.v2.he.prescriptions

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import com.ralbelor.R

/**
 * Asks what to do once dispensing is finished: go on with the patient's next prescription, start
 * with a new patient, or end. onResult gets the NextAction code of the choice; Cancel (or Back)
 * only closes the dialog.
 */
class FinishConfirmationDialog(
    context: Context,
    private val onResult: (Int) -> Unit
) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The layout draws its own backdrop and card.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_finish_confirmation)
        findViewById<AppCompatButton>(R.id.btnNextPrescription).setOnClickListener { choose(NextAction.NextPrescription) }
        findViewById<AppCompatButton>(R.id.btnNewPatient).setOnClickListener { choose(NextAction.NewPatient) }
        findViewById<AppCompatButton>(R.id.btnEnd).setOnClickListener { choose(NextAction.End) }
        findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener { dismiss() }
    }

    private fun choose(action: Int) {
        dismiss()
        onResult(action)
    }

    override fun onStart() {
        super.onStart()
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
