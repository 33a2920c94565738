package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection. If the JSON lacks name, type or operation, that field
 * stays unset and reading it throws.
 */
class EventParam {
  @SerializedName("name")
  lateinit var name: String

  @SerializedName("type")
  lateinit var type: String

  @SerializedName("operation")
  lateinit var operation: String

  @SerializedName("value")
  var value: Any? = null

  @SerializedName("from")
  var valueFrom: Int? = null

  @SerializedName("to")
  var valueTo: Int? = null
}
