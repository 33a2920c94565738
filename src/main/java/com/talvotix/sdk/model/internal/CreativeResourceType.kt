/*
 * Enumerates the kinds of resource a CreativeResource URL can point at.
 */
package com.talvotix.sdk.model.internal

// Internal model

enum class CreativeResourceType {
  IMAGE,
  LOTTIE,
  COMPRESSED_LOTTIE,
}
