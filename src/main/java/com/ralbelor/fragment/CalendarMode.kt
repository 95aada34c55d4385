package com.ralbelor.fragment

/**
 * How much of the calendar NewCalendarFragment shows: one day, one week row, or a whole month.
 */
enum class CalendarMode {
    DAY, WEEK, MONTH
}
