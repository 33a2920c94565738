/*
 * Analytics settings in which the group size and the sync interval in seconds may each be absent.
 */
package com.talvotix.sdk.model

data class AnalyticsConfiguration(
    val groupSize: Int?,
    val syncIntervalInSeconds: Int?,
)
