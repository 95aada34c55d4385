/*
 * Looks up a task row's views once per holder. TaskAdapter shows either cbTask or tvTask for the
 * name and fills in the owner, description and due date.
 */
package com.ralbelor.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ralbelor.R

class TaskViewHolder(itemView: View) : TaskItemViewHolder(itemView) {
  val cbTask: CheckBox = itemView.findViewById(R.id.cbTask)
  val tvTaskOwner: TextView = itemView.findViewById(R.id.tvTaskOwner)
  var tvPatient: TextView = itemView.findViewById(R.id.tvPatient)
  var tvDueDate: TextView = itemView.findViewById(R.id.tvDueDate)
  val tvTask: TextView = itemView.findViewById(R.id.tvTask)
}
