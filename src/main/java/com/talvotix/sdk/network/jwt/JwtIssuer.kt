/*
 * Gson-mapped issuer object nested in a token payload; @SerializedName ties each property to its
 * snake_case JSON key, and every field is nullable.
 */
package com.talvotix.sdk.network.jwt

import com.google.gson.annotations.SerializedName

internal data class JwtIssuer(
    @SerializedName("id") val clientId: String?,
    @SerializedName("app_name") val appName: String?,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("device_name") val deviceName: String?,
    @SerializedName("device_version") val deviceVersion: String?,
    @SerializedName("sdk_version") val sdkVersion: String?,
    @SerializedName("common_client_id") val commonClientId: String?
)
