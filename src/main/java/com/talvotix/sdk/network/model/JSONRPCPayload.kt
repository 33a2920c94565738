package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The JSON RPC payload. */
@Keep
internal class JSONRPCPayload(
  @SerializedName("id")
  val id: String,
  @SerializedName("method")
  val method: String,
  @SerializedName("params")
  val params: Any? = null,
  @SerializedName("jsonrpc")
  val version: String = "2.0"
)
