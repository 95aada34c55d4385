/*
 * Groups tasks into due-date buckets and reports whether any bucket other than done holds a task.
 */
package com.ralbelor.fragment

import com.ralbelor.db.model.Task

data class TaskLists(
    val dueToday: List<Task>,
    val pastDue: List<Task>,
    val noDueDate: List<Task>,
    val done: List<Task>,
) {
    // Completed tasks are not counted
    fun isNotEmpty(): Boolean {
        return dueToday.isNotEmpty() || pastDue.isNotEmpty() || noDueDate.isNotEmpty()
    }
}
