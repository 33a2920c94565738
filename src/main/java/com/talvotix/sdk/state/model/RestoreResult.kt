/*
 * Carries a restore outcome's nullable weight; @Keep shields it from code shrinking.
 */
package com.talvotix.sdk.state.model

import androidx.annotation.Keep

@Keep
data class RestoreResult(
    val weight: Int?
)
