/*
 * Names the two billing period kinds, each holding an uppercase string in value.
 */
package com.talvotix.sdk.purchases.trusted

import androidx.annotation.Keep

@Keep
enum class PeriodType(val value: String) {
    Normal("NORMAL"),
    Trial("TRIAL")
}
