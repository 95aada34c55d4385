/*
 * Shows a patient's prescriptions as a list and sends each tap either to cancelling an unsynced
 * dispensation or to a detail screen. The Patient arrives as a serialized intent extra. Its
 * prescriptions get sort weights, and a sorted list is stored before the adapter is built.
 * onTreatmentUpdated writes changes into the same in-memory treatment objects the adapter shows,
 * so a refresh redraws them.
 */
package com.ralbelor.v2.he.prescriptions

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralbelor.R
import com.ralbelor.api.models.he.Dispensation
import com.ralbelor.api.models.he.Patient
import com.ralbelor.api.models.he.Treatment
import com.ralbelor.api.models.he.TreatmentStatus
import com.ralbelor.v2.dialog.ConfirmationDialog
import com.ralbelor.v2.he.base.BaseDispensingActivity
import com.ralbelor.v2.he.findpatient.FindPatientActivity
import kotlinx.android.synthetic.main.activity_prescriptions.*

class PrescriptionsActivity : BaseDispensingActivity() {
    // Set in onCreate from the PATIENT extra. The cast throws if the extra is missing or of
    // another type, so callers must always supply it.
    lateinit var patient: Patient

    override fun getActionBarLayout() = R.layout.actionbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_prescriptions)

        patient = intent.getSerializableExtra(PATIENT) as Patient
        // Weights are refreshed first because the comparator below reads sortWeight.
        patient.prescriptions.forEach { it.updateSortWeight() }
        // A higher sortWeight comes first, and on a tie the later createdAt comes first. For
        // example, weights 5 and 2 put the 5 on top, and two weight-2 items show the newer one
        // first.
        patient.nullablePrescriptions = patient.prescriptions.sortedWith { o1, o2 ->
            if (o1.sortWeight != o2.sortWeight) {
                o2.sortWeight.compareTo(o1.sortWeight)
            } else {
                o2.createdAt.compareTo(o1.createdAt)
            }
        }
        setActionBarTitle(patient.name)
        rcvItems.layoutManager = LinearLayoutManager(this)
        // The treatment passed to the callback may be null. Only a non-null treatment still
        // flagged isNotSynced takes the cancel path.
        rcvItems.adapter = PrescriptionAdapter(patient.prescriptions) { prescription, treatment ->
            if (treatment != null && treatment.isNotSynced) {
                confirmCancelDispensation(treatment)
            } else {
                startActivityForResult(
                    Intent(this, PrescriptionDetailActivity::class.java).apply {
                        putExtra(PATIENT, patient)
                        putExtra(PrescriptionDetailActivity.PRESCRIPTION, prescription)
                        putExtra(PrescriptionDetailActivity.TREATMENT, treatment)
                        // Copies every extra this screen received, so values read here, such as
                        // ralbelor.FacilityId, also reach the detail screen.
                        putExtras(intent) // pass extras down
                    }, PRESCRIPTION_DETAIL_RC
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // NewPatient closes this screen and returns to patient search for the same facility (-1 when
        // absent). End only closes it. Any other result keeps the list open.
        if (requestCode == PRESCRIPTION_DETAIL_RC) {
            if (resultCode == NextAction.NewPatient)
                startActivity(Intent(this, FindPatientActivity::class.java).apply {
                    putExtra("ralbelor.FacilityId", intent.getIntExtra("ralbelor.FacilityId", -1))
                })
            if (resultCode == NextAction.NewPatient || resultCode == NextAction.End)
                finish()
        }
    }

    // Copies status and isNotSynced onto the first treatment whose id matches, refreshes the list
    // and stops. An id with no match changes nothing.
    override fun onTreatmentUpdated(updatedTreatment: Treatment) {
        patient.prescriptions.forEach {
            for (treatment in it.treatments) {
                if (updatedTreatment.id == treatment.id) {
                    treatment.status = updatedTreatment.status
                    treatment.isNotSynced = updatedTreatment.isNotSynced
                    rcvItems.adapter?.notifyDataSetChanged()
                    return
                }
            }
        }
    }

    // On confirmation, the stored dispensation for this treatment is deleted. The treatment object
    // the adapter holds is then reset to Pending with isNotSynced cleared, so its row redraws as
    // not dispensed.
    fun confirmCancelDispensation(treatment: Treatment) {
        ConfirmationDialog(this, getString(R.string.cancel_submission_confirmation_message),
            onPositiveClick = {
                Dispensation.deleteByTreatmentId(treatment.id)
                treatment.isNotSynced = false
                treatment.status = TreatmentStatus.Pending
                rcvItems.adapter?.notifyDataSetChanged()
            }).show()
    }

    companion object {
        const val PATIENT = "patient"
        const val PRESCRIPTION_DETAIL_RC = 99
    }

    override val subscribeTreatmentUpdated: Boolean get() {
        return true
    }
}
