/*
 * Holds the views of one prescription list row, each looked up by id once when the holder is
 * created, so that binding code can fill the status icon, texts, treatment container and call and
 * detail buttons without searching the row again.
 */
package com.ralbelor.v2.he.prescriptions

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralbelor.R

class PrescriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imgStatus: ImageView = itemView.findViewById(R.id.imgStatus)
    val tvId: TextView = itemView.findViewById(R.id.tvId)
    val tvCreatedAt: TextView = itemView.findViewById(R.id.tvCreatedAt)
    val tvCreator: TextView = itemView.findViewById(R.id.tvCreator)
    var tvDiagnosis: TextView = itemView.findViewById(R.id.tvDiagnosis)
    var lnlTreatments: LinearLayout = itemView.findViewById(R.id.lnlTreatments)
    var btnCall: Button = itemView.findViewById(R.id.btnCall)
    var btnDetail: Button = itemView.findViewById(R.id.btnDetail)

}
