package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

/** An object representation of the Galadriel response. */
internal class GaladrielResponse<T> {
  /** The request id. */
  @SerializedName("id")
  var id: String? = null

  /** The request result. */
  @SerializedName("result")
  var result: T? = null
}
