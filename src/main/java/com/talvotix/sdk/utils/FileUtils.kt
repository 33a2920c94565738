/*
 * Joins two strings with a slash, even if one exists already: "a/" and "b" give "a//b".
 */
package com.talvotix.sdk.utils

internal fun String.appendPath(path: String): String = "$this/$path"
