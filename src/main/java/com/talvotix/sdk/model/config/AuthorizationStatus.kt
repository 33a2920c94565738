/*
 * Maps authorization strings case-insensitively to statuses, so "Authorized" gives AUTHORIZED. Any
 * unrecognized value falls back to UNKNOWN.
 */
package com.talvotix.sdk.model.config

enum class AuthorizationStatus(val stringValue: String) {
    AUTHORIZED("authorized"),
    UNAUTHORIZED("unauthorized"),
    UNKNOWN("unknown");

    companion object {
        fun fromValue(value: String): AuthorizationStatus {
            return entries.find { it.stringValue.equals(value, ignoreCase = true) }
                ?: UNKNOWN
        }
    }
}
