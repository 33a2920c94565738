/*
 * Pairs each orientation constant, UNKNOWN included, with a lowercase string value.
 */
package com.talvotix.sdk.model.config

enum class Orientation(val value: String) {
    BOTH("both"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    UNKNOWN("unknown")
}
