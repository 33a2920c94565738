/*
 * Unchecked exception whose constructors take a message, a cause, or both.
 */
package com.talvotix.sdk.network.jwt

internal class DecodeException : RuntimeException {
    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)

    constructor(cause: Throwable) : super(cause)
}
