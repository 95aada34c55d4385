/*
 * Lets a user find a patient either by scanning a code or by opening SearchPatientActivity, then
 * passes the chosen patient to PrescriptionsActivity. A scan result goes through searchPatient,
 * which looks up the ID for the facility read from the launching intent and asks for confirmation
 * in PatientInfoDialog. A search result comes back through onActivityResult and skips that dialog.
 * Both paths copy this activity's extras onto the prescriptions intent and then finish, so this
 * screen leaves the back stack. The one Rx subscription is held in disposable and dropped in
 * onDestroy.
 */
package com.ralbelor.v2.he.findpatient

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatButton
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.models.he.Patient
import com.ralbelor.custom.CMButton
import com.ralbelor.v2.dialog.ConfirmationDialog
import com.ralbelor.v2.he.data.repository.PatientRepository
import com.ralbelor.v2.he.prescriptions.PrescriptionsActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable

class FindPatientActivity : BaseActivity() {

    private var disposable: Disposable? = null
    private val repository = PatientRepository()
    /**
     * Stays -1 if the launching intent has no ralbelor.FacilityId extra, and that value goes to
     * the repository unchanged.
     */
    private var facilityId = -1

    /**
     * Registered in a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires. A cancelled scan gives null contents and is ignored.
     */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            if (result != null && result.contents != null) {
                val qrCode = result.contents
                searchPatient(qrCode)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_find_patient)
        facilityId = intent.getIntExtra("ralbelor.FacilityId", -1)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<CMButton>(R.id.btnScan).setOnClickListener {
            val scanOptions = ScanOptions()
            barcodeLauncher.launch(scanOptions)
        }

        findViewById<AppCompatButton>(R.id.btnSearch).setOnClickListener {
            val intent =
                Intent(
                    this,
                    SearchPatientActivity::class.java
                )
            // Forwards every extra this activity was started with, including the facility ID, so
            // SearchPatientActivity reads the same ralbelor.FacilityId.
            intent.putExtras(getIntent())
            startActivityForResult(intent, SEARCH_PATIENT_RC)
        }
    }

    /**
     * Shows loading, queries on the io scheduler and handles the reply on the main thread. An ok
     * response with at least one patient opens the info dialog for the first one. An ok response
     * with a null or empty list offers a retry dialog that calls this method again with the same
     * id. A non-ok response or a thrown error shows the error message.
     */
    fun searchPatient(id: String) {
        showLoading()
        disposable = repository.getPatient(id, facilityId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { patientResponse ->
                    hideLoading()
                    if (patientResponse.isOk) {

                        val patient = patientResponse.patients?.let { it.firstOrNull() }
                        if (patient != null) {
                            showPatientInfo(patient)
                        } else {
                            ConfirmationDialog(this,
                                getString(R.string.patient_not_found),
                                getString(R.string.retry),
                                getString(R.string.cancel),
                                { searchPatient(id) }).show()
                        }

                    } else {
                        showError(patientResponse.errorMessage)
                    }
                },
            ) { t ->
                hideLoading()
                showError(t.message)
                t.printStackTrace()
            }
    }

    /**
     * Only a yes answer continues. No closes the dialog and leaves the user on this screen to scan
     * again.
     */
    private fun showPatientInfo(patient: Patient) {
        PatientInfoDialog(this, patient) { isYes ->
            if (isYes) {
                val intent = Intent(this, PrescriptionsActivity::class.java)
                // The cast makes putExtra choose the Serializable overload; if Patient did not
                // implement Serializable it would throw at runtime.
                intent.putExtra(PrescriptionsActivity.PATIENT, patient as Serializable)
                // The launching intent's extras are merged after the patient is set, so a key in
                // them equal to PrescriptionsActivity.PATIENT would replace it.
                intent.putExtras(getIntent())
                startActivity(intent)
                finish()
            }
        }.show()
    }

    /**
     * Acts only on a SEARCH_PATIENT_RC reply with RESULT_OK. Backing out of the search screen
     * gives RESULT_CANCELED and leaves this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SEARCH_PATIENT_RC && resultCode == RESULT_OK) {
            if (data != null) {
                val patient = data.getSerializableExtra(SearchPatientActivity.PATIENT)
                val intent = Intent(this, PrescriptionsActivity::class.java)
                intent.putExtra(PrescriptionsActivity.PATIENT, patient)
                intent.putExtras(getIntent())
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    companion object {
        /**
         * Matched in onActivityResult; it only needs to differ from this activity's other request
         * codes.
         */
        const val SEARCH_PATIENT_RC = 100
    }
}
