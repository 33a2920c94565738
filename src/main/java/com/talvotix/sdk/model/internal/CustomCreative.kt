/*
 * A Creative whose creativeId is its screenId, carrying free-form attributes.
 */
package com.talvotix.sdk.model.internal

data class CustomCreative(
  val screenId: String,
  override val attributes: Map<String, Any>
) : Creative() {
  override val creativeId: String
    get() = screenId
}
