package app.network

import com.talvotix.sdk.state.model.ApplicationState
import com.talvotix.sdk.utils.JsonFacade

/**
 * Decodes the stored payload and reconstructs an [ApplicationState] instance,
 * falling back to a default state when parsing yields nothing.
 */
internal class StateParser(val manager: StateSyncManager) : (String) -> ApplicationState {

    override fun invoke(json: String): ApplicationState {
        val decoded = StateSyncManager.decompressFromBase64(json)

        // A null parse result becomes a default state, so callers never receive null.
        return JsonFacade.fromJson(decoded, ApplicationState::class.java)
            ?: ApplicationState()
    }
}
