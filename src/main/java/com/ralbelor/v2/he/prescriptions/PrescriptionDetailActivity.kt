/*
 * Shows one prescription for a patient and lets the user skip or dispense its pending treatments
 * one at a time. onCreate reads the patient, the prescription and an optional preselected
 * treatment from the launching intent, drops every non-pending treatment, and builds one row per
 * remaining treatment in treatmentContainer, each tagged with its treatment. A confirmed skip, or
 * a Delivered update arriving through onTreatmentUpdated, removes both the row and the list entry
 * and moves the selection to the first remaining treatment. Dispensing opens
 * TreatmentDetailActivity for a result, and once no treatments remain the button group gives way
 * to a finish button or, after any skip, a close button.
 */
package com.ralbelor.v2.he.prescriptions

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children

import com.ralbelor.R
import com.ralbelor.api.models.he.Patient
import com.ralbelor.api.models.he.Prescription
import com.ralbelor.api.models.he.Treatment
import com.ralbelor.api.models.he.TreatmentStatus
import com.ralbelor.util.DateUtil
import com.ralbelor.v2.dialog.ConfirmationDialog
import com.ralbelor.v2.he.base.BaseDispensingActivity

class PrescriptionDetailActivity : BaseDispensingActivity() {
    companion object {
        const val PATIENT = "patient"
        const val PRESCRIPTION = "prescription"
        const val TREATMENT = "treatment"
        /**
         * Request code that onActivityResult checks before acting on a result.
         */
        const val TREATMENT_DETAIL_RC = 99
    }

    override val subscribeTreatmentUpdated = true
    private var selectedTreatment: Treatment? = null
    lateinit var patient: Patient
    lateinit var prescription: Prescription
    lateinit var treatmentContainer: LinearLayout
    /**
     * Set when any skip is confirmed and never cleared; it decides whether the close or the finish
     * button appears once the list empties.
     */
    private var hasSkipped = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prescription_detail)

        patient = intent.getSerializableExtra(PATIENT) as Patient
        prescription = intent.getSerializableExtra(PRESCRIPTION) as Prescription
        // The safe cast leaves null when the extra is missing, which triggers the fallback to the
        // first pending treatment below.
        selectedTreatment = intent.getSerializableExtra(TREATMENT) as? Treatment
        setActionBarTitle(getString(R.string.e_prescription_format, prescription.displayId))
        findViewById<TextView>(R.id.tvCreator).text = prescription.requester
        findViewById<TextView>(R.id.tvDate).text = DateUtil.dateToString(prescription.createdAt, "MMM dd, yyyy hh:mma")
        findViewById<TextView>(R.id.tvPatientName).text = patient.name
        findViewById<TextView>(R.id.tvDiagnosis).text = prescription.diagnosis?.joinToString("\n")

        // This must run before the fallback selection and the row building, so only pending
        // treatments get rows or become the default selection.
        prescription.treatments.removeIf {
            it.status != TreatmentStatus.Pending
        }

        if (selectedTreatment == null) {
            selectedTreatment = prescription.treatments.firstOrNull()
        }

        if (prescription.treatments.isEmpty()) {
            findViewById<LinearLayout>(R.id.grpButtons).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.btnFinish).visibility = View.VISIBLE
        }

        treatmentContainer = findViewById(R.id.lnlTreatments)
        treatmentContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (treatment in prescription.treatments) {
            val view = inflater.inflate(R.layout.item_treatment, treatmentContainer, false)
            view.findViewById<TextView>(com.ralbelor.dermutopia.R.id.tvTitle).text = treatment.medication
            view.findViewById<TextView>(R.id.tvDeliverTime).text = getString(R.string.deliver_before_format, DateUtil.dateToString(treatment.deliverBy, "MMM dd, yyyy"))
            // The checked icon marks the selected row, comparing with the Treatment's equality.
            view.findViewById<ImageView>(R.id.imgIcon).setImageResource(if (treatment == selectedTreatment) R.drawable.icv_radio_button_checked else R.drawable.icv_radio_button_unchecked)
            // The tag is how updateSelectedTreatment and removeTreatment map a row back to its
            // treatment.
            view.tag = treatment
            view.setOnClickListener { updateSelectedTreatment(treatment) }
            treatmentContainer.addView(view)
        }

        findViewById<AppCompatButton>(R.id.btnSkip).setOnClickListener {
            skipTreatment()
        }
        findViewById<AppCompatButton>(R.id.btnDispense).setOnClickListener {
            dispenseTreatment()
        }
        findViewById<AppCompatButton>(R.id.btnFinish).setOnClickListener {
            // The dialog hands back a result code, which is passed to the caller before this
            // screen closes.
            FinishConfirmationDialog(this){
                setResult(it)
                finish()
            }.show()
        }

        findViewById<AppCompatButton>(R.id.btnClose).setOnClickListener {
            FinishConfirmationDialog(this){
                setResult(it)
                finish()
            }.show()
        }
        // After this, an empty list shows only the finish button, and a non-empty list shows the
        // button group without it.
        if(prescription.treatments.isEmpty()){
            findViewById<LinearLayout>(R.id.grpButtons).visibility = View.GONE
        } else findViewById<AppCompatButton>(R.id.btnFinish).visibility = View.GONE
    }

    private fun updateSelectedTreatment(treatment: Treatment) {
        // Reselecting the current treatment is a no-op, so no rows are repainted.
        if (treatment == selectedTreatment) return
        selectedTreatment = treatment
        // Repaints every row, checking only the one whose tag equals the new selection.
        for (view in treatmentContainer.children) {
            view.findViewById<ImageView>(R.id.imgIcon).setImageResource(
                if (view.tag == selectedTreatment) R.drawable.icv_radio_button_checked else R.drawable.icv_radio_button_unchecked
            )
        }
    }

    private fun skipTreatment() {
        selectedTreatment ?: return
        // Only a positive click marks the skip and removes the selected treatment; cancelling
        // changes nothing.
        ConfirmationDialog(this, getString(R.string.skip_treatment_confirmation_message), onPositiveClick = {
            hasSkipped = true
            removeTreatment(selectedTreatment!!)
        }).show()
    }

    private fun removeTreatment(treatment: Treatment) {
        for (view in treatmentContainer.children) {
            // Matching by id rather than by the object lets a treatment instance received in
            // onTreatmentUpdated still find its row.
            if ((view.tag as? Treatment)?.id == treatment.id) {
                treatmentContainer.removeView(view)
                break
            }
        }
        prescription.treatments.removeIf { it.id == treatment.id }
        // For example, with pending A, B and C, skipping B leaves rows A and C, and the selection
        // moves to A.
        if (prescription.treatments.isEmpty()) {
            findViewById<LinearLayout>(R.id.grpButtons).visibility = View.GONE
            if(hasSkipped) {
                findViewById<AppCompatButton>(R.id.btnClose).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatButton>(R.id.btnFinish).visibility = View.VISIBLE
            }
        } else {
            updateSelectedTreatment(prescription.treatments.first())
        }
    }

    private fun dispenseTreatment() {
        selectedTreatment ?: return
        // Scannable treatments go straight to the detail screen; others are first dispensed with
        // their package number, and the detail screen opens in the callback.
        ConfirmationDialog(this, getString(R.string.dispense_treatment_confirmation_message_format, selectedTreatment?.medication
            ?: ""), onPositiveClick = {

            if (selectedTreatment!!.scannable) {
                openTreatmentDetail()
            } else {
                dispenseTreatment(selectedTreatment!!, prescription, selectedTreatment?.uniquePackageNumber) {
                    openTreatmentDetail()
                }
            }

        }).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a positive code closes this screen too and forwards that code; RESULT_OK (-1) and
        // RESULT_CANCELED (0) leave it open.
        if (requestCode == TREATMENT_DETAIL_RC && resultCode > 0) {
            setResult(resultCode)
            finish()
        }
    }

    fun openTreatmentDetail() {
        val intent = Intent(this, TreatmentDetailActivity::class.java)
        intent.putExtra(PRESCRIPTION, prescription)
        intent.putExtra(TREATMENT, selectedTreatment)
        // Tells the detail screen whether another pending treatment remains besides this one: a
        // list of size 1 gives false.
        intent.putExtra(TreatmentDetailActivity.HAS_NEXT_TREATMENT, prescription.treatments.size > 1)
        // Forwards the facility id from this screen's own intent, or -1 when it was not supplied.
        intent.putExtra("ralbelor.FacilityId", getIntent().getIntExtra("ralbelor.FacilityId", -1))
        startActivityForResult(intent, TREATMENT_DETAIL_RC)
    }

    override fun onTreatmentUpdated(treatment: Treatment) {
        // Other statuses leave the treatment listed and selectable.
        if (treatment.status == TreatmentStatus.Delivered) {
            removeTreatment(treatment)
        }
    }


}
