/*
 * Key-value store for SDK-wide settings, flags and identifiers, backed by one SharedPreferences
 * file, where each property reads a key and falls back to a default when it is absent. Every write
 * goes through apply, either directly or via the core-ktx edit block, so memory updates at once
 * and disk asynchronously. String sets are copied before changes and written back as new
 * instances. The product-date map is stored as JSON and parsed again on every read. Setting
 * isGdprGranted also publishes the new value on gdprSubject.
 */
package com.talvotix.sdk.core.storage

import android.content.Context
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import app.core.ChangeSubject
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.versionName

internal class GeneralStorage(context: Context) : PrefsStorage(context, "general.prefs") {

    //region TypeTokens for serialization purposes
    private val productsByDateType = object : TypeToken<Map<String, Long>>() {}
    //endregion

    val firstVersion: String?
        get() = prefs.getString("first_version", null)

    /**
     * Nothing here stops later calls from overwriting the first recorded version.
     */
    fun setFirstVersion(value: String) {
        prefs.edit().putString("first_version", value).apply()
    }

    /**
     * Reads 0 until first set.
     */
    var firstLaunch: Long
        get() = prefs.getLong("first_launch", 0L)
        set(value) = prefs.edit { putLong("first_launch", value) }

    var sessionCounter: Int
        get() = prefs.getInt("session_counter", 0)
        set(value) = prefs.edit { putInt("session_counter", value) }

    /**
     * The key embeds the current versionName, so after an app update the counter starts again at 0
     * while older versions' counters stay stored.
     */
    var versionSessionCounter: Int
        get() = prefs.getInt("session_counter_${context.versionName}", 0)
        set(value) = prefs.edit { putInt("session_counter_${context.versionName}", value) }

    /**
     * The non-null default means an absent key reads as an empty string, so the !! does not fail
     * on a fresh install.
     */
    val authToken: String
        get() = prefs.getString("auth_token", "")!!

    fun setAuthToken(value: String) {
        prefs.edit().putString("auth_token", value).apply()
    }

    /**
     * Removing the key makes authToken fall back to its default.
     */
    fun clearAuthToken() {
        prefs.edit().remove("auth_token").apply()
    }

    /**
     * getStringSet hands back the stored set, which must not be modified in place; change it
     * through setUsedDefaultCampaigns with a new set.
     */
    val usedDefaultCampaigns: MutableSet<String>
        get() = prefs.getStringSet("used_default_campaigns", emptySet())!!

    fun setUsedDefaultCampaigns(value: MutableSet<String>) =
        prefs.edit().putStringSet("used_default_campaigns", value).apply()

    /**
     * Defaults to the never-purchased status string.
     */
    val inAppStatus: String
        get() = prefs.getString("in_app_status", InAppStatus.NEVER_PURCHASED.stringValue)!!

    fun setInAppStatus(value: String) {
        prefs.edit().putString("in_app_status", value).apply()
    }

    @Suppress("unused")
    var subscriptionState: String?
        get() = prefs.getString("subscription_state", null)
        set(state) = prefs.edit().putString("subscription_state", state).apply()

    @Suppress("unused")
    var authorizationStatus: String?
        get() = prefs.getString("authorization_status", null)
        set(state) = prefs.edit().putString("authorization_status", state).apply()

    @Suppress("unused")
    var referrer: String?
        get() = prefs.getString("referrer", null)
        set(source) = prefs.edit().putString("referrer", source).apply()

    val languageConfig: String?
        get() = prefs.getString("language_config", null)

    fun setLanguageConfig(value: String) {
        prefs.edit().putString("language_config", value).apply()
    }

    @Suppress("unused")
    val clientId: String?
        get() = prefs.getString("client_id", "")

    fun setClientId(value: String) {
        prefs.edit().putString("client_id", value).apply()
    }

    var purchProducts: MutableSet<String>
        get() = prefs.getStringSet("purch_products", emptySet())!!
        private set(value) = prefs.edit().putStringSet("purch_products", value).apply()

    /**
     * Copies before adding because the set returned by getStringSet must not be modified, and
     * writing a new instance is what registers the change; adding an existing id leaves the set
     * unchanged.
     */
    fun addPurchProduct(productId: String) {
        val set = purchProducts.toMutableSet()
        set.add(productId)
        purchProducts = set
    }

    var purchSubsProducts: MutableSet<String>
        get() = prefs.getStringSet("purch_subs_products", emptySet())!!
        private set(value) = prefs.edit().putStringSet("purch_subs_products", value).apply()

    /**
     * Same copy-then-write pattern as addPurchProduct.
     */
    fun addPurchSubsProduct(productId: String) {
        val set = purchSubsProducts.toMutableSet()
        set.add(productId)
        purchSubsProducts = set
    }

    var freeProducts: MutableSet<String>
        get() = prefs.getStringSet("free_products", emptySet())!!
        private set(value) = prefs.edit().putStringSet("free_products", value).apply()

    /**
     * Same copy-then-write pattern as addPurchProduct.
     */
    fun addFreeProduct(productId: String) {
        val set = freeProducts.toMutableSet()
        set.add(productId)
        freeProducts = set
    }

    /**
     * Stored under the geo_ip key and false when absent.
     */
    var isGeoIpTurnedOff: Boolean
        get() = prefs.getBoolean("geo_ip", false)
        set(value) = prefs.edit { putBoolean("geo_ip", value) }

    var lastDailyResetTime: Long
        get() = prefs.getLong("last_daily_reset_time", 0L)
        set(value) = prefs.edit { putLong("last_daily_reset_time", value) }

    var appInstanceId: String?
        get() = prefs.getString("app_instance_id", null)
        set(value) = prefs.edit().putString("app_instance_id", value).apply()

    var productsByDate: Map<String, Long>
        get() {
            val json = prefs.getString("purch_products_with_date", "") ?: ""
            // A missing key reads as an empty string. A null parse result or any parse exception
            // yields an empty map, and a failure is logged together with the raw text.
            return try {
                JsonFacade.fromJson<Map<String, Long>>(json, productsByDateType.type)
                    ?: emptyMap()
            } catch (exception: Exception) {
                Logger.logError("Can't parse json string: $json", exception)
                emptyMap()
            }
        }
        set(value) {
            prefs.edit().putString("purch_products_with_date", JsonFacade.toJson(value)).apply()
        }

    fun addPurchProductWithDate(productId: String, date: Long) {
        // Copies into a HashMap because the getter's result may be read-only; an existing
        // productId gets its date replaced. If the stored JSON failed to parse, this write keeps
        // only the new entry.
        val map = HashMap(productsByDate)
        map[productId] = date
        productsByDate = map
    }

    var adjustId: String?
        get() = prefs.getString("adjust_id", null)
        set(value) = prefs.edit().putString("adjust_id", value).apply()

    var remoteRatesEtag: String?
        get() = prefs.getString("remote_rates_etag", null)
        set(value) = prefs.edit().putString("remote_rates_etag", value).apply()

    var adsId: String?
        get() = prefs.getString("ads_id", null)
        set(value) = prefs.edit().putString("ads_id", value).apply()

    /**
     * Counts as granted until set otherwise.
     */
    var isGdprGranted: Boolean
        get() = prefs.getBoolean("gdpr_granted", true)
        set(value) {
            prefs.edit {
                putBoolean("gdpr_granted", value)
                // onNext runs inside the edit block before apply, so an observer reading
                // isGdprGranted during that call may still see the previous value.
                gdprSubject.onNext(value)
            }
        }

    val gdprSubject = ChangeSubject<Boolean>()

    /**
     * setUsedDefaultFeatures also writes this same key.
     */
    var usedDefaultFeatures: MutableSet<String>
        get() = prefs.getStringSet("used_default_features", emptySet())!!
        set(value) = prefs.edit().putStringSet("used_default_features", value).apply()

    var isSandbox: Boolean
        get() = prefs.getBoolean("KEY_IS_SANDBOX", false)
        set(value) = prefs.edit { putBoolean("KEY_IS_SANDBOX", value) }

    var isBasicIntegration: Boolean
        get() = prefs.getBoolean("KEY_IS_BASIC_INTEGRATION", false)
        set(value) = prefs.edit { putBoolean("KEY_IS_BASIC_INTEGRATION", value) }

    /**
     * Defaults to true when never set.
     */
    var updateEventCounters: Boolean
        get() = prefs.getBoolean("update_event_counters", true)
        set(value) = prefs.edit { putBoolean("update_event_counters", value) }

    var isEventsStorageMigrated: Boolean
        get() = prefs.getBoolean("is_events_storage_migrated", false)
        set(value) = prefs.edit { putBoolean("is_events_storage_migrated", value) }

    fun setUsedDefaultFeatures(value: HashSet<String>) {
        prefs.edit().putStringSet("used_default_features", value).apply()
    }

    /**
     * Putting null removes the key, the same as calling remove.
     */
    fun clearSourceNetworkName() {
        prefs.edit().putString("source_network_name", null).apply()
    }

    fun clearSourceCampaignName() {
        prefs.edit().putString("source_campaign_name", null).apply()
    }

    fun clearSourceAdGroup() {
        prefs.edit().putString("source_ad_group", null).apply()
    }
}
