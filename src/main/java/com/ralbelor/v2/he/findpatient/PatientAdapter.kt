/*
 * Shows a fixed list of patients as single-line rows, one per item, and reports the patient of a
 * tapped row to the caller's callback. The list is kept as given, so new results need a new
 * adapter.
 */
package com.ralbelor.v2.he.findpatient

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.api.models.he.Patient

class PatientAdapter(
    private val items: List<Patient>,
    private val onItemClickListener: (Patient) -> Unit
) : RecyclerView.Adapter<PatientViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_patient_search, parent, false)
        return PatientViewHolder(view)
    }

    override fun onBindViewHolder(holder: PatientViewHolder, position: Int) {
        val patient = items[position]
        holder.tvText.text = patient.toString()
        // The listener is set again on every bind, so a recycled row reports the patient now at
        // its position.
        holder.itemView.setOnClickListener { onItemClickListener.invoke(patient) }
    }
}
