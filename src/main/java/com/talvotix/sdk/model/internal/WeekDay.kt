/*
 * Week days that Gson reads and writes as short lowercase codes.
 */
package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

enum class WeekDay {
    @SerializedName("mon") MONDAY,
    @SerializedName("tue") TUESDAY,
    @SerializedName("wed") WEDNESDAY,
    /**
     * Thursday uses a four-letter code, unlike the other days.
     */
    @SerializedName("thur") THURSDAY,
    @SerializedName("fri") FRIDAY,
    @SerializedName("sat") SATURDAY,
    @SerializedName("sun") SUNDAY
}
