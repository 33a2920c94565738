/*
 * Gson model holding the jti and iss keys; @Keep stops shrinking from stripping it.
 */
package com.talvotix.sdk.network.jwt

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
internal data class JwtPayload(
    @SerializedName("jti") val id: String?,
    @SerializedName("iss") val issuer: JwtIssuer
)
