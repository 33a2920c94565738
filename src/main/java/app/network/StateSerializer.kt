package app.network

import com.talvotix.sdk.state.model.ApplicationState
import com.talvotix.sdk.utils.JsonFacade

/**
 * Serializes an [ApplicationState] to JSON and encodes it through the manager.
 */
internal class StateSerializer(val manager: StateSyncManager) : (ApplicationState) -> String {

    override fun invoke(appState: ApplicationState): String {
        val json = JsonFacade.toJson(appState)
        // This returns the compressed Base64 form, not the raw JSON.
        return StateSyncManager.compressToBase64(json)
    }
}
