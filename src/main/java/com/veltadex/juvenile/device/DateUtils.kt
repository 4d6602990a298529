/*
 * Date helpers that compare calendar days and label follow timeline items relative to today.
 */
package com.veltadex.juvenile.device

import android.content.res.Resources
import com.veltadex.juvenile.R
import org.threeten.bp.LocalDate
import java.util.Calendar

/**
 * 是否为同一天
 */
fun Calendar.isSameDay(another: Calendar): Boolean = (this.get(Calendar.YEAR) == another.get(Calendar.YEAR)) and (this.get(Calendar.DAY_OF_YEAR) == another.get(Calendar.DAY_OF_YEAR))

/**
 * Formats a follow timeline time as today, yesterday, MM/dd within the current year, or yyyy/MM/dd.
 */
fun formatFollowTime(resources: Resources, isoTime: String): String {
    val today = LocalDate.now()
    // LocalDate keeps only the date written in the string. The time and offset are dropped, not
    // converted to the local zone.
    val time = LocalDate.parse(isoTime, org.threeten.bp.format.DateTimeFormatter.ISO_DATE_TIME)
    return when {
        // Dates in the future are also labeled as today.
        time.isAfter(today) || time.isEqual(today) -> resources.getString(R.string.follow_timeline_time_today)
        today.year == time.year -> {
            when {
                // On the first day of a year, the previous day falls in another year, so it gets
                // yyyy/MM/dd instead of yesterday.
                time.until(today, org.threeten.bp.temporal.ChronoUnit.DAYS) == 1L -> resources.getString(R.string.follow_timeline_time_yesterday)
                else -> time.format(org.threeten.bp.format.DateTimeFormatter.ofPattern("MM/dd"))
            }
        }
        else -> time.format(org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"))
    }
}
