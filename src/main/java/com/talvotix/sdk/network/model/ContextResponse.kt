package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.CampaignsContext

/** The context response. */
@Keep
internal class ContextResponse {
  /** The request id. */
  @SerializedName("id")
  var id: String? = null

  /** The campaigns context. */
  @SerializedName("result")
  var context = CampaignsContext()
}
