/*
 * One TaskAdapter row: type picks its layout and fields.
 */
package com.ralbelor.adapter

import com.ralbelor.db.model.Task

data class TaskItem(val type: Int, val title: String? = null, val color: Int? = null, val task: Task? = null)
