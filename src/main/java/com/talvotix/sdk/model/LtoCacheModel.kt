/*
 * Holds saved LtoInfo entries under the key state, and is empty by default.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LtoCacheModel (
  @SerializedName("state")
  val ltoState: List<LtoInfo> = listOf()
)
