/*
 * Gson request body that sends providerType under the JSON key type and providerId under id.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

data class SocialAuthParams(@SerializedName(value = "type") val providerType: String, @SerializedName(value = "id") val providerId: String)
