/*
 * Collects the inputs for those requests in one object. device is built once from context when the
 * config is created, while campaignTypes reads and writes storage on every access and keeps no
 * copy of its own. The setter stores a new mutable copy of the given set.
 */
package campaign

import android.content.Context
import app.core.StorageChanges
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.model.config.Application
import com.talvotix.sdk.model.config.Device

/**
 * What the token and context requests say about the app, the device and the user. turnOffGeoIP is
 * changed at run time by Talvotix.setTurnOffGeoIP before the token is reset.
 */
internal class UserConfig(
    val context: Context,
    val storage: GeneralStorage,
    val application: Application,
    val clientProvider: StorageChanges,
    var turnOffGeoIP: Boolean,
    val sandboxMode: Boolean
) {
    val device = Device(context)

    /**
     * The default campaign types used so far; the context request sends them from storage.
     */
    var campaignTypes: Set<String>
        get() = storage.usedDefaultCampaigns
        set(value) = storage.setUsedDefaultCampaigns(value.toMutableSet())
}
