/*
 * Holds the header row's title view, which TaskAdapter fills with text and color.
 */
package com.ralbelor.adapter

import android.view.View
import android.widget.TextView
import com.ralbelor.dermutopia.R

open class TaskHeaderViewHolder(itemView: View) : TaskItemViewHolder(itemView) {
  val tvTitle : TextView = itemView.findViewById(R.id.tvTitle)
}
