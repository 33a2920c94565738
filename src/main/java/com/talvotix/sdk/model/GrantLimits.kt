/*
 * Groups three nullable grant caps: global, per session and daily.
 */
package com.talvotix.sdk.model

data class GrantLimits(
    val global: Int?,
    val session: Int?,
    val daily: Int?
)
