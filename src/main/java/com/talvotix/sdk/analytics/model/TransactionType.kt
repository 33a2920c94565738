/*
 * Pairs each transaction type with a fixed string key.
 */
package com.talvotix.sdk.analytics.model

enum class TransactionType(val key: String) {
    INCOME("receive"),
    EXPENSE("spend"),
    CORRECTION("spend_correction")
}
