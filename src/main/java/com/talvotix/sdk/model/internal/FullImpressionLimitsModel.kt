/*
 * Holds nullable impression caps for global, session, daily and period scopes, plus temporary
 * period limits.
 */
package com.talvotix.sdk.model.internal

data class FullImpressionLimitsModel(
    val globalLimit: Int?,
    val sessionLimit: Int?,
    val dailyLimit: Int?,
    val periodLimit: Int?,
    val periodMinutes: Long?,
    val tempLimits: List<TempPeriodLimitsModel>
)
