/*
 * Shows a list of prescriptions as RecyclerView rows, each with its id, creation time, requester,
 * diagnoses and approval state, plus a nested list of its pending or delivered treatments.
 * onCreateViewHolder inflates the row, and onBindViewHolder fills it and rebuilds the treatment
 * children each time, because holders are reused. Taps on a treatment and on the detail button
 * both go to the one onItemClickListener callback. A treatment tap passes that treatment and the
 * detail button passes null. The call button opens the dialer with a phone number taken from
 * resources.
 */
package com.ralbelor.v2.he.prescriptions

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.api.models.he.Prescription
import com.ralbelor.api.models.he.Treatment
import com.ralbelor.api.models.he.TreatmentStatus
import com.ralbelor.util.DateUtil

/**
 * items is kept as given and read by index, so any change to it must be followed by a notify call
 * on the adapter.
 */
class PrescriptionAdapter(
    private val items: List<Prescription>,
    private val onItemClickListener: (Prescription, Treatment?) -> Unit
) : RecyclerView.Adapter<PrescriptionViewHolder>() {

    override fun getItemCount(): Int = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrescriptionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_prescription, parent, false)
        return PrescriptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: PrescriptionViewHolder, position: Int) {
        val context = holder.itemView.context
        val prescription = items[position]
        holder.tvId.text = context.getString(R.string.e_prescription_format, prescription.displayId)
        holder.tvCreatedAt.text = DateUtil.dateToString(prescription.createdAt, "MMM dd, yyyy hh:mma")
        holder.tvCreator.text = prescription.requester

        // Diagnoses appear one per line; a null list sets null text, which leaves the view empty.
        holder.tvDiagnosis.text = prescription.diagnosis?.joinToString("\n")
        // Both branches set the icon, the id colour and the button state, so a reused holder never
        // keeps the look of the previous row.
        if (prescription.approved) {
            holder.imgStatus.setImageResource(R.drawable.ic_approved)
            holder.tvId.setTextColor(Color.BLACK)
            holder.btnDetail.isEnabled = true
        } else {
            holder.imgStatus.setImageResource(R.drawable.ic_not_approved)
            holder.tvId.setTextColor(Color.GRAY)
            holder.btnDetail.isEnabled = false
        }

        // This clearing is needed because holders are reused: without it, rebinding would add
        // these treatments to those left from an earlier prescription.
        holder.lnlTreatments.removeAllViews()
        val inflater = LayoutInflater.from(holder.lnlTreatments.context)
        prescription.treatments.forEach { treatment ->
            if (treatment.status == TreatmentStatus.Pending || treatment.status == TreatmentStatus.Delivered) {
                val view = inflater.inflate(R.layout.item_treatment, holder.lnlTreatments, false)
                with(view) {
                    findViewById<TextView>(com.ralbelor.dermutopia.R.id.tvTitle).text = treatment.medication
                    findViewById<TextView>(R.id.tvDeliverTime).text = context.getString(
                        R.string.deliver_before_format,
                        DateUtil.dateToString(treatment.deliverBy, "MMM dd, yyyy")
                    )
                    // Pending shows the progress icon; Delivered shows the filled check.
                    findViewById<ImageView>(R.id.imgIcon).setImageResource(
                        if (treatment.status == TreatmentStatus.Pending)
                            R.drawable.icv_progress_check else
                            R.drawable.icv_check_fill
                    )
                }

                holder.lnlTreatments.addView(view)
                view.setOnClickListener {
                    // Approval is checked when the user taps. Unapproved prescriptions get a
                    // dialog, and the callback is not called.
                    if (prescription.approved) onItemClickListener(prescription, treatment)
                    else {
                        AlertDialog.Builder(view.context)
                            .setMessage(R.string.prescription_not_approved_message)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }
                }
                // The pending-submission group shows only when isNotSynced is true and is hidden
                // otherwise.
                view.findViewById<View>(R.id.grpPendingSubmission).isVisible = treatment.isNotSynced
            }
        }

        // Passing null as the treatment means the callback must handle both forms; this button
        // only works for approved prescriptions, since it is disabled otherwise.
        holder.btnDetail.setOnClickListener { onItemClickListener(prescription, null) }
        holder.btnCall.setOnClickListener {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", context.getString(R.string.he_doctor_phone_number), null))
                )
            } catch (ex: Exception) {
                // If the dialer cannot start, for example because no app handles ACTION_DIAL, the
                // exception message appears as a short toast and the app does not crash.
                Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
            }
        }

    }
}
