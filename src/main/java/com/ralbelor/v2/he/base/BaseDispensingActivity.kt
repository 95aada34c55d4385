/*
 * Base screen that records one dispensation through the repository and shares the resulting
 * treatment with other open screens by local broadcast. Subclasses opt in to updates by overriding
 * subscribeTreatmentUpdated, and must return the same value in both onCreate and onDestroy so
 * registering and unregistering stay paired. dispenseTreatment builds a Dispensation stamped with
 * the current time and this activity's facility id. It runs the request on the io scheduler. On
 * success it marks the treatment Delivered and broadcasts it, which reaches every subscribed
 * activity, this one included.
 */
package com.ralbelor.v2.he.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.models.he.Dispensation
import com.ralbelor.api.models.he.Prescription
import com.ralbelor.api.models.he.Treatment
import com.ralbelor.api.models.he.TreatmentStatus
import com.ralbelor.api.models.he.request.DispenseTreatmentRequest
import com.ralbelor.v2.he.data.repository.PatientRepository

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Date

abstract class BaseDispensingActivity : BaseActivity() {

    /**
     * Stays -1 when the launching intent lacks the "ralbelor.FacilityId" extra, and that -1 is
     * then sent in every Dispensation.
     */
    private var facilityId: Int = -1
    private var _repository: PatientRepository? = null
    private var disposable: Disposable? = null

    /**
     * Created on first access and then reused for the rest of the activity's life.
     */
    protected val repository: PatientRepository
        get() {
            if (_repository == null) {
                _repository = PatientRepository()
            }
            return _repository!!
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (subscribeTreatmentUpdated) {
            val filter = IntentFilter(TREATMENT_UPDATED)
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)
        }

        facilityId = intent.getIntExtra("ralbelor.FacilityId", -1)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (subscribeTreatmentUpdated) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        }

        // Each dispenseTreatment call overwrites disposable, so only the latest request is
        // cancelled here; disposing stops its callbacks from touching a destroyed activity.
        disposable?.dispose()
    }

    protected open fun onTreatmentUpdated(treatment: Treatment) {}

    protected open val subscribeTreatmentUpdated get() = false

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The safe cast drops broadcasts whose extra is missing or not a Treatment.
            val treatment = intent?.getSerializableExtra(TREATMENT) as? Treatment
            treatment?.let { onTreatmentUpdated(it) }
        }
    }

    protected fun broadcastTreatmentUpdated(treatment: Treatment) {
        val broadcastIntent = Intent(TREATMENT_UPDATED)
        broadcastIntent.putExtra(TREATMENT, treatment)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    /**
     * packageNr may be null. onSuccess runs before the treatment's status is changed and
     * broadcast.
     */
    protected fun dispenseTreatment(treatment: Treatment, prescription: Prescription, packageNr: String?, onSuccess: (() -> Unit)? = null) {
        showLoading()
        val dispensation = Dispensation(treatment.id, prescription.id, Date(), packageNr, treatment.updatedAt, facilityId)
        disposable = repository.dispenseTreatments(DispenseTreatmentRequest(listOf(dispensation)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    hideLoading()
                    if (response.isOk) {
                        onSuccess?.invoke()

                        // isOffline is true when the repository stored the dispensation locally
                        // without a network, so the treatment is flagged as not yet synced.
                        treatment.status = TreatmentStatus.Delivered
                        treatment.isNotSynced = response.isOffline
                        broadcastTreatmentUpdated(treatment)
                    } else {
                        // Duplicate package numbers take precedence over the server's message and
                        // show a fixed error instead.
                        if (!response.duplicatePackageNumbers.isNullOrEmpty()) {
                            showError(getString(R.string.package_has_been_dispensed_error))
                        } else {
                            showError(response.errorMessage)
                        }
                    }
                }, { error ->
                    hideLoading()
                    showError(error.message)
                    error.printStackTrace()
                })
    }

    companion object {
        const val TREATMENT = "treatment"
        const val TREATMENT_UPDATED = "treatment_updated"
    }
}
