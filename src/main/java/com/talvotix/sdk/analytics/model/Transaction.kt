/*
 * Immutable transaction record classified by TransactionType. Each instance gets a fresh random
 * UUID id unless one is passed, and the factories fix the type.
 */
package com.talvotix.sdk.analytics.model

import java.util.UUID

data class Transaction(
    val id: String = UUID.randomUUID().toString(),
    val type: TransactionType,
    val source: String? = null
) {
    companion object {
        /**
         * Only income carries a source; the other factories leave it null.
         */
        fun income(source: String): Transaction {
            return Transaction(type = TransactionType.INCOME, source = source)
        }

        fun expense(): Transaction {
            return Transaction(type = TransactionType.EXPENSE)
        }

        fun correction(): Transaction {
            return Transaction(type = TransactionType.CORRECTION)
        }
    }
}
