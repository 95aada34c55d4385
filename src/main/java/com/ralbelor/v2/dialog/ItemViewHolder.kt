package com.ralbelor.v2.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of the patient list dialog: a patient, the trailing "add new" row, or the loading row.
 */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

class PatientItemViewHolder(itemView: View) : ItemViewHolder(itemView)

class AddNewItemViewHolder(itemView: View) : ItemViewHolder(itemView)

class LoadingItemViewHolder(itemView: View) : ItemViewHolder(itemView)
