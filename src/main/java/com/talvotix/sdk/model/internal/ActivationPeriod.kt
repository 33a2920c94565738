/*
 * Models a weekly window from a start weekday and time to an end weekday and time, with a Gson
 * name for each field. getPeriodDays expands the weekday span. The millis getters place the window
 * in the current week relative to now, then apply the HH:mm:ss times through adjustDateTime.
 * Top-level helpers convert between WeekDay and Calendar day constants.
 */
package com.talvotix.sdk.model.internal

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * Activation period parameters
 */
data class ActivationPeriod(
    /**
     * StartDay of week
     */
    @SerializedName("start_weekday") var startDay: WeekDay,
    /**
     * startTime in HH:mm:ss format
     */
    @SerializedName("start_time") var startTime: String,
    /**
     * endDay of week
     */
    @SerializedName("end_weekday") var endDay: WeekDay,
    /**
     * endTime in HH:mm:ss format
     */
    @SerializedName("end_time") var endTime: String,
    @SerializedName("is_force_stop") var forceStop: Boolean? = false,
    @SerializedName("activation_period_limit") var activationLimit: Int? = null,
) {


    @SuppressLint("SimpleDateFormat")
    private fun adjustDateTime(calendar: Calendar, time: String): Calendar {
        val ft = SimpleDateFormat("HH:mm:ss")
        ft.timeZone = TimeZone.getTimeZone("UTC")
        // Parsing in UTC makes the epoch seconds equal the seconds into the day: "13:45:30" gives
        // 49530, so hour 13, minute 45 and second 30. A malformed string makes parse throw.
        val t = ((ft.parse(time)!!.time / 1000).toInt())
        calendar[Calendar.HOUR_OF_DAY] = t  / 3600
        calendar[Calendar.MINUTE] = (t % 3600 / 60)
        calendar[Calendar.SECOND] = (t % 60)
        return calendar
    }

    internal fun getPeriodDays(): Set<WeekDay> {
        return WeekDay.entries.filter {
            // Indices follow Calendar, from Sunday 1 to Saturday 7. When end is below start the
            // range wraps: FRIDAY(6) to MONDAY(2) keeps days at 6 or above or at 2 or below,
            // giving Friday through Monday.
            if (getDayIndex(endDay) >= getDayIndex(startDay)) getDayIndex(it) >= getDayIndex(startDay) && getDayIndex(it) <= getDayIndex(endDay)
            else getDayIndex(it) >= getDayIndex(startDay) || getDayIndex(it) <= getDayIndex(endDay)
        }.toSet()
    }

    fun getStartTimeMillis(): Long {
        val cal = Calendar.getInstance()
        val newCal = cal.clone() as Calendar
        // Moves to the start weekday within the current week, keeping the current time of day for
        // the comparisons below.
        newCal.set(Calendar.DAY_OF_WEEK, getDayIndex(startDay))
        // On a day inside the period the most recent start is wanted, so a future date steps back
        // a week; otherwise a past date steps forward a week.
        if (getPeriodDays().contains(getCurrentDayOfWeek())) {
            if (newCal.timeInMillis > cal.timeInMillis)
                newCal.add(Calendar.DAY_OF_WEEK, -7)
        } else {
            if (newCal.timeInMillis < cal.timeInMillis)
                newCal.add(Calendar.DAY_OF_WEEK, 7)
        }
        return adjustDateTime(newCal, startTime).timeInMillis
    }

    fun getEndTimeMillis(): Long {
        val cal = Calendar.getInstance()
        val newCal = cal.clone() as Calendar
        newCal.set(Calendar.DAY_OF_WEEK, getDayIndex(endDay))
        // An end weekday already passed this week is pushed to next week before the end time is
        // applied.
        if (newCal.timeInMillis < cal.timeInMillis)
            newCal.add(Calendar.DAY_OF_WEEK, 7)
        return adjustDateTime(newCal, endTime).timeInMillis
    }
}

/**
 * Sunday maps to 1, so getPeriodDays' wrap check treats Sunday as the lowest index.
 */
internal fun getDayIndex(day: WeekDay): Int = when (day) {
    WeekDay.MONDAY -> Calendar.MONDAY
    WeekDay.TUESDAY -> Calendar.TUESDAY
    WeekDay.WEDNESDAY -> Calendar.WEDNESDAY
    WeekDay.THURSDAY -> Calendar.THURSDAY
    WeekDay.FRIDAY -> Calendar.FRIDAY
    WeekDay.SATURDAY -> Calendar.SATURDAY
    WeekDay.SUNDAY -> Calendar.SUNDAY
}

internal fun getCurrentDayOfWeek(): WeekDay? {
    return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> WeekDay.MONDAY
        Calendar.TUESDAY -> WeekDay.TUESDAY
        Calendar.WEDNESDAY -> WeekDay.WEDNESDAY
        Calendar.THURSDAY -> WeekDay.THURSDAY
        Calendar.FRIDAY -> WeekDay.FRIDAY
        Calendar.SATURDAY -> WeekDay.SATURDAY
        Calendar.SUNDAY -> WeekDay.SUNDAY
        else -> null
    }
}
