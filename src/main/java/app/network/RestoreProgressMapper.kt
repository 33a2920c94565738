/*
 * Turns a restore response into its progress text, or an empty string when result or progress is
 * missing.
 */
package app.network

import com.talvotix.sdk.network.model.GaladrielResponse
import com.talvotix.sdk.network.model.RestoreStateResponse

internal object RestoreProgressMapper : (GaladrielResponse<RestoreStateResponse>) -> String {
    override fun invoke(response: GaladrielResponse<RestoreStateResponse>) =
        response.result?.progress ?: ""
}
