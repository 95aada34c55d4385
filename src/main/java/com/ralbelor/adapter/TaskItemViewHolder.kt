package com.ralbelor.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of the task list's rows; used as it is for rows with nothing to bind.
 */
open class TaskItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
