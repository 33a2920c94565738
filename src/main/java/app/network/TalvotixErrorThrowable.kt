/*
 * Wraps an API Error as a Throwable whose message falls back to fixed text when it is null or
 * empty.
 */
package app.network

import com.talvotix.sdk.network.model.Error

internal data class TalvotixErrorThrowable(val error: Error) :
    Throwable(error.message?.takeIf { it.isNotEmpty() } ?: "talvotix api error (empty message)") {
}
