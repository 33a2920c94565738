/*
 * Gson model with optional positioning at session and event scope; either may be null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

public class SessionPositioning {
    @SerializedName("session")
    public var session: Positioning? = null

    @SerializedName("event")
    public var event: Positioning? = null
}
