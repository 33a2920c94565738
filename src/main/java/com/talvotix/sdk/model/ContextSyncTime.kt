/*
 * Plain pair of local and remote millisecond times, with no JSON name mapping.
 */
package com.talvotix.sdk.model

data class ContextSyncTime(val localTimeMillis: Long, val remoteTimeMillis: Long)
