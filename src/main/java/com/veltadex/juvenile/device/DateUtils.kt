package com.veltadex.juvenile.device

import android.content.res.Resources
import com.veltadex.juvenile.R
import org.b.a.f
import java.util.Calendar

/**
 * 是否为同一天
 */
fun Calendar.isSameDay(another: Calendar): Boolean = this.get(Calendar.YEAR) == another.get(Calendar.YEAR) and (this.get(Calendar.DAY_OF_YEAR) == another.get(Calendar.DAY_OF_YEAR))

/**
 * Formats a follow timeline time as today, yesterday, MM/dd within the current year, or yyyy/MM/dd.
 */
fun formatFollowTime(resources: Resources, isoTime: String): String {
    val today = f.a()
    val time = f.a(isoTime, org.b.a.b.b_2.j_3)
    // Branch order matters: the today check wins first, and the last branch is the fallback with
    // the full year.
    return when {
        time.b(today) || time.d(today) -> resources.getString(R.string.follow_timeline_time_today)
        today.d() == time.d() -> {
            when {
                // Only a result of exactly 1 in DAYS gives the yesterday string. Any other value
                // here uses MM/dd.
                time.a(today as org.b.a.d.d_2, org.b.a.d.b_2.DAYS) == 1L -> resources.getString(R.string.follow_timeline_time_yesterday)
                else -> time.a(org.b.a.b.b_2.a("MM/dd"))
            }
        }
        else -> time.a(org.b.a.b.b_2.a("yyyy/MM/dd"))
    }
}
