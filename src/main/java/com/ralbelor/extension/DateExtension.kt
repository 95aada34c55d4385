package com.ralbelor.extension

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The last millisecond (23:59:59.999) of the date's day. Days are UTC days, as DateUtil.stringToDate
 * reads dates in UTC.
 */
fun Date.endOfDay(): Date {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 23)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 59)
    calendar.set(Calendar.MILLISECOND, 999)
    return calendar.time
}
