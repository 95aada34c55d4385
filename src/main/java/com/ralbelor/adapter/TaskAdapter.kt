/*
 * Renders TaskItem rows, and each row's type picks its layout: 0 for a header, 2 for the no-task
 * row, and any other value for a task. A task row shows its name on a label if a form is pending,
 * or else on a checkbox. Checking an unchecked box calls onCheckDoneListener, and tapping a label
 * row calls onItemClick.
 */
package com.ralbelor.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.ralbelor.R
import com.ralbelor.db.model.Task
import com.ralbelor.util.DateUtil

class TaskAdapter(private val items: List<TaskItem>,
                   private val onCheckDoneListener: (Task, CheckBox) -> Unit,
                   private val onItemClick: (Task) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<TaskItemViewHolder>() {

  override fun getItemCount() = items.size

  override fun getItemViewType(position: Int): Int {
    return items[position].type
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskItemViewHolder {
    val layoutInflater = LayoutInflater.from(parent.context)
    return when (viewType) {
      0 -> TaskHeaderViewHolder(layoutInflater.inflate(R.layout.item_task_header, parent, false))
      2 -> TaskItemViewHolder(layoutInflater.inflate(R.layout.item_no_task, parent, false))
      else -> TaskViewHolder(layoutInflater.inflate(R.layout.item_task, parent, false))
    }
  }

  override fun onBindViewHolder(holder: TaskItemViewHolder, position: Int) {
    val taskItem = items[position]

    if (holder is TaskHeaderViewHolder) {
      holder.tvTitle.text = taskItem.title
      // Header items must carry a color, or the !! throws.
      holder.tvTitle.setTextColor(taskItem.color!!)
    } else if (holder is TaskViewHolder) {
      // This is an exact, case-sensitive match; a null task or status counts as not done.
      val isDone = taskItem.task?.taskStatus.equals("Done")

      // Example: nextFormId 5 with status "Open" shows tvTask; the same task, once "Done", shows
      // the checked box.
      if ((taskItem.task?.nextFormId ?: 0) > 0 && !isDone) { // this task has form
        holder.tvTask.text = taskItem.task?.taskName
        holder.tvTask.visibility = View.VISIBLE
        holder.cbTask.visibility = View.GONE
      } else {
        holder.cbTask.text = taskItem.task?.taskName
        holder.cbTask.visibility = View.VISIBLE
        holder.tvTask.visibility = View.GONE
      }

      holder.tvTaskOwner.text = taskItem.task?.taskOwner?.trim()
      holder.tvPatient.text = taskItem.task?.taskDescription
      holder.tvDueDate.text = taskItem.task?.dueDate?.let { DateUtil.dateToString(it, "MMM dd, yyyy") }

      if (isDone) { // done, reset event and set disable
        // The old listener is cleared first, so checking a recycled box cannot report the previous
        // task.
        holder.cbTask.setOnCheckedChangeListener(null)
        holder.cbTask.isChecked = true
        holder.cbTask.isEnabled = false

      } else {

        // The listener still attached reacts only to checking, so this reset triggers nothing.
        holder.cbTask.isChecked = false
        holder.cbTask.isEnabled = true

        holder.cbTask.setOnCheckedChangeListener { _, checked ->
          if (checked) {
            // The task must be non-null for task rows, or the !! throws.
            onCheckDoneListener.invoke(taskItem.task!!, holder.cbTask)
          }
        }
      }

      if (holder.tvTask.visibility == View.VISIBLE) {
        holder.itemView.setOnClickListener { onItemClick.invoke(taskItem.task!!) }
      } else {
        // Clearing the listener keeps a recycled view from keeping a stale click handler.
        holder.itemView.setOnClickListener(null)
      }

    }

  }

}
