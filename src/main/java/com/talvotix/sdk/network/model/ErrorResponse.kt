package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The error response. */
@Keep
internal class ErrorResponse {
  /** The request id. */
  @SerializedName("id")
  var id: String? = null

  /** The error. */
  @SerializedName("error")
  var error: Error? = null
}
