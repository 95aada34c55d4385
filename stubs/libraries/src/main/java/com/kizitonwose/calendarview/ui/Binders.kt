/*
 * Stand-in for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), written from the app's calls, because no
 * registry serves it.
 */
package com.kizitonwose.calendarview.ui

import android.view.View
import com.kizitonwose.calendarview.model.CalendarDay

/** Holds the views of one day cell; made once per cell by DayBinder.create. */
open class ViewContainer(val view: View)

/** Makes the container of a day cell from its inflated view, and shows a day in it. */
interface DayBinder<T : ViewContainer> {
    fun create(view: View): T
    fun bind(container: T, day: CalendarDay)
}
