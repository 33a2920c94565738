/*
 * Derives a success flag from a verification reply.
 */
package com.talvotix.sdk.network.model

/**
 * Only an exact, case-sensitive OK counts; null fails.
 */
internal val VerifyPurchaseResponse.success: Boolean
    get() = result == "OK"
