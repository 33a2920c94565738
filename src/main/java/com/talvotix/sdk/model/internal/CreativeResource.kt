package com.talvotix.sdk.model.internal

// Internal model
data class CreativeResource(
  val type: CreativeResourceType,
  val url: String
)
