package com.talvotix.sdk.state.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Application state including client state, general preferences and counters preferences.
 *
 * @property clientState State of a client/user.
 * @property generalPrefs A set of parameters that are general for the application.
 * @property countersPrefs Serialized counters preferences.
 */
@Keep
data class ApplicationState(
    @SerializedName("client_state") val clientState: String? = null,
    @SerializedName("general_prefs") val generalPrefs: String? = null,
    @SerializedName("counters_prefs") val countersPrefs: String? = null
)
