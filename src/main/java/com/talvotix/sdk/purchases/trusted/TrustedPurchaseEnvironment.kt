/*
 * Marks a purchase as production or sandbox; with no value strings or SerializedName, Gson matches
 * these constant names.
 */
package com.talvotix.sdk.purchases.trusted

enum class TrustedPurchaseEnvironment {
    Production,
    Sandbox
}
