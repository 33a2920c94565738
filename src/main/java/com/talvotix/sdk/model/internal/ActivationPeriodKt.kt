package com.talvotix.sdk.model.internal

import java.util.Calendar

/**
 * Sunday maps to 1, so callers comparing these indexes treat Sunday as the first day of the week.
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

/**
 * Null only if Calendar returns no known day constant; getPeriodDays never contains null, so such
 * a day counts as outside every period.
 */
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
