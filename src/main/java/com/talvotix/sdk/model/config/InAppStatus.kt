/*
 * Maps purchase-state strings case-insensitively, so "paying" gives PURCHASED. Any other value
 * gives NEVER_PURCHASED.
 */
package com.talvotix.sdk.model.config

enum class InAppStatus(val stringValue: String) {
    NEVER_PURCHASED("free"),
    PURCHASED("paying");

    companion object {
        fun fromValue(value: String): InAppStatus {
            return entries.find { it.stringValue.equals(value, ignoreCase = true) }
                ?: NEVER_PURCHASED
        }
    }
}
