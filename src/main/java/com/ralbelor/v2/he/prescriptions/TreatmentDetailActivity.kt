/*
 * Checks one treatment against a scanned code, then either dispenses it or shows why it was
 * refused. The prescription, treatment and has-next flag arrive as intent extras, and treatments
 * that are not scannable go straight to the success view. A scan result flows from barcodeLauncher
 * into verifyInfo, which parses the text, highlights failing fields and either shows the error
 * panel or calls dispenseTreatment with showSuccess as its completion. Finishing through the
 * confirmation dialog hands the chosen result code back to the caller.
 */
package com.ralbelor.v2.he.prescriptions

import android.os.Bundle
import com.ralbelor.R
import com.ralbelor.api.models.he.Dispensation
import com.ralbelor.api.models.he.Prescription
import com.ralbelor.api.models.he.Treatment
import com.ralbelor.extension.endOfDay
import com.ralbelor.util.DateUtil
import com.ralbelor.v2.he.base.BaseDispensingActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.android.synthetic.main.activity_treatment_detail.*
import kotlinx.android.synthetic.main.activity_treatment_detail.view.*
import java.util.Date

class TreatmentDetailActivity : BaseDispensingActivity() {

    lateinit var prescription: Prescription
    lateinit var treatment: Treatment
    /**
     * Only decides whether btnNextTreatment shows on success. It defaults to false when the extra
     * is absent.
     */
    var hasNextTreatment = false

    /**
     * Registered as a property so it exists before the activity starts, as the Activity Result API
     * requires. A cancelled scan gives null contents and is ignored.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result: ScanIntentResult? ->
        if (result != null && result.contents != null) {
            verifyInfo(result.contents)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_treatment_detail)

        prescription = intent.getSerializableExtra(PRESCRIPTION) as Prescription
        treatment = intent.getSerializableExtra(TREATMENT) as Treatment
        hasNextTreatment = intent.getBooleanExtra(HAS_NEXT_TREATMENT, false)

        // Scannable treatments wait for a scan. Other treatments are shown as approved at once
        // with details hidden, and dispenseTreatment is not called here.
        if (treatment.scannable) {
            grpScanInfo.visibility = android.view.View.VISIBLE
            grpResult.visibility = android.view.View.GONE
        }
        else {
            showSuccess(false)
        }
        grpScanInfo.tvScanMedication.text = treatment.medication
        grpScanInfo.tvScanDeliverDate.text = getString(R.string.deliver_before_format, DateUtil.dateToString(treatment.deliverBy, "MMM dd, yyyy"))

        grpScanInfo.imgQrCode.setOnClickListener { scan() }
        btnScan.setOnClickListener { scan() }
        // Both of these buttons close the screen without setting a result.
        btnStop.setOnClickListener { finish() }
        btnNextTreatment.setOnClickListener { finish() }

        btnFinish.setOnClickListener {
            // The dialog supplies the result code, which is set before finish so the calling
            // screen receives it.
            FinishConfirmationDialog(this, { result ->
                setResult(result)
                finish()
            }).show()
        }
    }

    private fun scan() {
        barcodeLauncher.launch(ScanOptions())
    }

    /**
     * Expects '|'-separated fields in this order: product id, expiry as MM/dd/yyyy hh:mm:ss a, and
     * package number. For example, "ABC | <expiry> | 42" gives pid ABC and pkg 42 after trimming.
     * Missing trailing fields leave expiry and pkg null, and an expiry that fails to parse also
     * stays null, so its check is skipped.
     */
    private fun verifyInfo(result: String) {
        val infos = result.split('|')

        // check prod ID
        val pid = infos.firstOrNull()?.trim()

        // check expiry date
        var expiryText: String? = null
        var expiry: Date? = null
        if (infos.size > 1) {
            expiryText = infos[1].trim()
            expiry = DateUtil.stringToDate(expiryText, "MM/dd/yyyy hh:mm:ss a")?.endOfDay()

        }
        // check pkg
        var pkg: String? = null
        if (infos.size > 2) {
            pkg = infos[2].trim()
        }

        var failedReason: String? = null
        // Each field first gets the normal background, so a rescan does not keep an earlier error
        // highlight.
        tvTreatment.text = treatment.medication
        tvTreatment.setBackgroundResource(R.drawable.bg_box_radius_5)
        tvExpiryDate.text = expiryText
        tvExpiryDate.setBackgroundResource(R.drawable.bg_box_radius_5)
        val deliveryDate = DateUtil.dateToString(treatment.deliverBy, "MM/dd/yyyy")
        if (deliveryDate.isNotEmpty()) {
            tvDeliveryDate.text = deliveryDate
            tvDeliveryDate.setBackgroundResource(R.drawable.bg_box_radius_5)
        } else {
            tvDeliveryDate.visibility = android.view.View.GONE
            tvDeliveryDateTitle.visibility = android.view.View.GONE
        }
        tvPackageNr.text = pkg
        tvPackageNr.setBackgroundResource(R.drawable.bg_box_radius_5)
        // Only the first failing check in this chain is reported and highlighted. A null productId
        // on the treatment skips this check, while an empty scanned id against a set productId
        // fails it.
        if (treatment.productId != null && pid != treatment.productId) {
            // prod ID mismatch
            failedReason = getString(R.string.treatment_not_match_error)
            tvTreatment.setBackgroundResource(R.drawable.bg_box_radius_5_error)

        } else if (!pkg.isNullOrEmpty() && Dispensation.getByPackageNumber(pkg) != null) {
            // package number has been dispensed
            failedReason = getString(R.string.package_has_been_dispensed_error)
            tvPackageNr.setBackgroundResource(R.drawable.bg_box_radius_5_error)

        } else if (expiry != null && expiry.before(Date())) {
            // Medication already expired
            failedReason = getString(R.string.treatment_expired_error)
            tvExpiryDate.setBackgroundResource(R.drawable.bg_box_radius_5_error)

        } else if (treatment.deliverBy != null && treatment.deliverBy!!.before(Date())) {
            // Treatment already past delivery date
            failedReason = getString(R.string.treatment_past_delivery_error)
            tvDeliveryDate.setBackgroundResource(R.drawable.bg_box_radius_5_error)
        }

        if (failedReason != null) {
            grpScanInfo.visibility = android.view.View.GONE
            grpResult.visibility = android.view.View.VISIBLE

            grpTreatmentDetails.visibility = android.view.View.VISIBLE
            tvErrorReason.text = getString(R.string.error_reason_format, failedReason)
            imgResultIcon.setImageResource(R.drawable.icv_error)
            tvResult.text = getString(R.string.treatment_not_accepted)
            errorButtons.visibility = android.view.View.VISIBLE
            successButtons.visibility = android.view.View.GONE
        } else {
            // Success is shown only from the completion callback, after dispenseTreatment reports
            // back.
            dispenseTreatment(treatment, prescription, pkg) {
                showSuccess()
            }
        }
    }

    /**
     * Passing hasDetail as false hides the details block for treatments that need no scan. The
     * error text is cleared so that a success after a failed scan shows no old reason.
     */
    private fun showSuccess(hasDetail: Boolean = true) {
        tvTreatment.text = treatment.medication
        grpScanInfo.visibility = android.view.View.GONE
        grpResult.visibility = android.view.View.VISIBLE

        grpTreatmentDetails.visibility = if (hasDetail) android.view.View.VISIBLE else android.view.View.GONE
        tvErrorReason.text = ""
        imgResultIcon.setImageResource(R.drawable.icv_check_fill)
        tvResult.text = getString(R.string.treatment_approved)
        errorButtons.visibility = android.view.View.GONE
        successButtons.visibility = android.view.View.VISIBLE
        // Shown only when the caller passed HAS_NEXT_TREATMENT as true.
        btnNextTreatment.visibility = if (hasNextTreatment) android.view.View.VISIBLE else android.view.View.GONE
        if (!hasDetail) {
            grpTreatmentDetails.visibility = android.view.View.GONE
        }
    }


    companion object {
        const val PRESCRIPTION = "prescription"
        const val TREATMENT = "treatment"
        const val HAS_NEXT_TREATMENT = "has_next_treatment"
    }
}
