/*
 * Stand-in for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), written from the app's calls, because no
 * registry serves it.
 */
package com.kizitonwose.calendarview.utils

import java.time.LocalDate
import java.time.YearMonth

/** The month after this one. */
val YearMonth.next: YearMonth
    get() = plusMonths(1)

/** The month before this one. */
val YearMonth.previous: YearMonth
    get() = minusMonths(1)

/** The month this date is in. */
val LocalDate.yearMonth: YearMonth
    get() = YearMonth.of(year, month)
