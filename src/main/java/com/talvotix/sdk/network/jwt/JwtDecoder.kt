/*
 * decodePayload takes the middle of the token's three parts, decodes it as URL-safe Base64 into
 * UTF-8 text and parses that text into JwtPayload with the shared Gson. Every failure comes out as
 * DecodeException.
 */
package com.talvotix.sdk.network.jwt

import android.util.Base64
import com.google.gson.JsonParseException
import com.talvotix.sdk.utils.JsonFacade

/**
 * Reads the payload of a JWT without checking its signature.
 */
internal object JwtDecoder {

    /**
     * Throws DecodeException when the token has not three dot-separated parts, its payload is not
     * Base64-URL or the decoded payload is not JSON.
     */
    fun decodePayload(token: String): JwtPayload {
        val parts = token.split(".")
        // For example, "a.b" splits into 2 parts and is rejected; an empty token gives 1 part.
        if (parts.size != 3) {
            throw DecodeException("The token was expected to have 3 parts, but got ${parts.size}.")
        }
        val json = try {
            String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            throw DecodeException("The token's payload is not valid Base64.", e)
        }
        return try {
            // A null from Gson, as for an empty payload, is thrown inside the try and passes out
            // unchanged, since the catch takes only JsonParseException.
            JsonFacade.gson.fromJson(json, JwtPayload::class.java)
                ?: throw DecodeException("The token's payload is empty.")
        } catch (e: JsonParseException) {
            throw DecodeException(e)
        }
    }
}
