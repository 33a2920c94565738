package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The error. */
@Keep
internal class Error {
  /** The error code. */
  @SerializedName("code")
  var code: Int? = null

  /** The error message. */
  @SerializedName("message")
  var message: String? = null
}
