/*
 * Stand-in for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), written from the app's calls, because no
 * registry serves it.
 */
package com.kizitonwose.calendarview.model

import java.time.LocalDate

/** Which month a shown day belongs to: the month of its page, or the one before/after (in-dates and out-dates). */
enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }

/** A day as the calendar shows it. */
data class CalendarDay(val date: LocalDate, val owner: DayOwner) {
    val day: Int
        get() = date.dayOfMonth
}

/**
 * Days of the previous month that fill the first row: in every month, only in the first month of the calendar, or
 * never (the row then starts with empty cells).
 */
enum class InDateStyle { ALL_MONTHS, FIRST_MONTH, NONE }

/** Days of the next month after a month's last day: to the end of its row, to the end of a 6-row grid, or none. */
enum class OutDateStyle { END_OF_ROW, END_OF_GRID, NONE }

/** PAGED snaps to one page (month, or maxRowCount rows) at a time; CONTINUOUS scrolls freely. */
enum class ScrollMode { CONTINUOUS, PAGED }
