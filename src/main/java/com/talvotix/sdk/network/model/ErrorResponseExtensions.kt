/*
 * Turns a server error's numeric code into named checks. Each property reads the code on every
 * access and compares it with one constant, so at most one check is true for a given response.
 */
package com.talvotix.sdk.network.model

/** [Error] extensions. */
internal val Error.expiredToken: Boolean
  get() = code == 3

/** [ErrorResponse] extensions. */
internal val ErrorResponse.expiredTokenError: Boolean
  get() = error?.expiredToken ?: false

/**
 * Like expiredTokenError, each check is false when error or its code is null; codes must match
 * exactly.
 */
internal val ErrorResponse.revokedTokenError: Boolean
  get() = error?.code == 5

/**
 * A code not listed here makes every check false.
 */
internal val ErrorResponse.appSupportError: Boolean
  get() = error?.code == 10

internal val ErrorResponse.invalidPurchase: Boolean
  get() = error?.code == 15

internal val ErrorResponse.invalidGoogleCredentials: Boolean
  get() = error?.code == 16

internal val ErrorResponse.unexpectedError: Boolean
  get() = error?.code == 400
