/*
 * Read-only access to feature values by key, with typed getters that return null when nothing
 * matches, plus a stream that signals when the values change.
 */
package com.talvotix.sdk.features

import io.reactivex.Observable

interface Features {
    fun observeUpdate(): Observable<Unit>

    fun keys(): Set<String>

    fun values(): Map<String, Any>

    fun allValuesJson(): String

    fun getBoolean(key: String): Boolean?

    fun getString(key: String): String?

    fun getLong(key: String): Long?

    fun getDouble(key: String): Double?

    fun getCustom(key: String): Map<String, Any>?

    fun <T> getCustomObject(key: String, objectClass: Class<T>): T?

    fun getCustomJsonData(key: String): String?
}
