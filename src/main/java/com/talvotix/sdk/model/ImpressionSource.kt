/*
 * Names an impression source and tags it with one of three kinds.
 */
package com.talvotix.sdk.model

data class ImpressionSource(val name: String, val type: SourceType) {
  enum class SourceType(val rawValue: String) {
    EVENT("event"), TRIGGER("trigger"), PLACEMENT("placement")
  }
}
