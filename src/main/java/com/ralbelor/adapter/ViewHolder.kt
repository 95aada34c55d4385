package com.ralbelor.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of the calendar's event rows; used as it is for rows with nothing to bind.
 */
open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
