/*
 * Turns an optional patient list into three kinds of rows. While the list is null there is a
 * single loading row. Otherwise there is one row per patient, followed by an add-new row. Tapping
 * a patient row passes that patient to the listener, and tapping the add-new button passes null.
 */
package com.ralbelor.v2.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.custom.CMButton
import com.ralbelor.net.model.Patient

class PatientAdapter(
    private val items: List<Patient>?,
    private val onItemListener: ((Patient?) -> Unit)?
) : RecyclerView.Adapter<ItemViewHolder>() {

    override fun getItemCount(): Int {
        // One extra row is added: the loading row when items is null, or the trailing add-new row
        // otherwise. For example, 3 patients give 4 rows and an empty list gives 1.
        return items?.let { 1 + it.size } ?: 1
    }

    /**
     * Type 1 is loading, 2 a patient and 3 add-new. With 3 patients, positions 0 to 2 are type 2
     * and position 3 is type 3.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items == null) {
            1
        } else if (position < items.size) {
            2
        } else {
            3
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            3 -> AddNewItemViewHolder(
                layoutInflater.inflate(
                    R.layout.item_add_new_patient,
                    parent,
                    false
                )
            )
            1 -> LoadingItemViewHolder(
                layoutInflater.inflate(
                    R.layout.item_loading,
                    parent,
                    false
                )
            )
            else -> {
                return PatientItemViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_patient,
                        parent,
                        false
                    )
                )
            }
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The loading row needs no binding, so nothing is bound while items is null.
        val list = items ?: return
        if (holder is AddNewItemViewHolder) {
            holder.itemView.findViewById<CMButton>(R.id.btnAddNew).setOnClickListener {
                onItemListener?.invoke(null)
            }
        } else {
            // Only patient rows reach here, and their positions are all below the list size.
            val patient = list[position]
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text = patient.toString()
            holder.itemView.setOnClickListener {
                onItemListener?.invoke(patient)
            }
        }
    }
}
