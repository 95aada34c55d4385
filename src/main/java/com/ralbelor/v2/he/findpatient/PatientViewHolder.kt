/*
 * Caches the row's text view so each bind skips a view lookup.
 */
package com.ralbelor.v2.he.findpatient

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PatientViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvText = itemView.findViewById<TextView>(android.R.id.text1)
}
