/*
 * Resolves two feature configurations, remote and default, into value maps and answers typed
 * lookups from them. The setup calls store a configuration and resolve it through FeatureResolver.
 * The status-change handlers re-resolve both stored configurations. Each time a resolved map
 * actually changes, updateEventSubject emits once. Getters look in the remote map first and fall
 * back to the default map. A value served from the defaults is reported to analytics once per key.
 * Every public read throws until at least one setup call has run.
 */
package com.talvotix.sdk.features

import analytics.tracking.AnalyticsManager
import async.copyNonNullEntries
import campaign.ImpressionTracker
import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.events.UsedDefaultFeatureEvent
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.features.model.FeatureConfig
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import features.resolver.FeatureResolver
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.HashSet

internal class FeaturesProvider(
    private val campaignsTracker: ImpressionTracker,
    private val analyticsTracker: AnalyticsManager,
    private val localStorage: LocalStorage,
    private val generalStorage: GeneralStorage
) : Features {

    /**
     * The resolver is built with the campaign tracker and storages, so the same config can resolve
     * to different values as their state changes.
     */
    private val featureValueResolver = FeatureResolver(campaignsTracker, localStorage, generalStorage)

    /**
     * Null means never resolved; resolved remote values take priority over defaultFeatures.
     */
    private var features: Map<String, Any>? = null
    private var defaultFeatures: Map<String, Any>? = null

    /**
     * BehaviorSubject replays its latest emission, so a subscriber arriving after an update still
     * receives one signal.
     */
    private val updateEventSubject = BehaviorSubject.create<Unit>()

    /**
     * The raw configs are kept so triggers can re-resolve them later without new input.
     */
    private var featureConfig: Map<String, FeatureConfig>? = null
    private var defaultFeatureConfig: Map<String, FeatureConfig>? = null

    /**
     * True once either setup method has run, even if the resolved map is empty.
     */
    private val isInitialized: Boolean
        get() = features != null || defaultFeatures != null

    /**
     * Logs an error on every default hit, but dispatches the analytics event only the first time a
     * key appears.
     */
    private fun trackDefaultFeatureUsed(key: String) {
        Logger.logError("Feature '$key' was derived from default config. Seems you're trying to get feature value before remote context was loaded.")

        // Each default feature is reported only once
        if (analyticsTracker.generalPrefs.usedDefaultFeatures.contains(key)) {
            Logger.log("Using feature $key from default already tracked.")
            return
        }
        // Builds a fresh set and assigns it back, so the change goes through the
        // usedDefaultFeatures setter rather than mutating the stored set.
        val usedFeatures = HashSet(analyticsTracker.generalPrefs.usedDefaultFeatures)
        usedFeatures.add(key)
        analyticsTracker.generalPrefs.usedDefaultFeatures = usedFeatures
        val event = UsedDefaultFeatureEvent(
            key,
            analyticsTracker.generalPrefs.sessionCounter,
            analyticsTracker.sessionId
        )
        analyticsTracker.dispatchEvents(EventType.USED_DEFAULT_FEATURES, listOf(event))
    }

    /**
     * Both maps are always re-resolved, but at most one update is emitted even if both changed.
     */
    private fun updateFeaturesOnTrigger() {
        val hasUpdatedFeatures = updateFeatureValues(featureConfig)
        val hasUpdatedDefaultFeatures = updateDefaultFeatureValues(defaultFeatureConfig)
        if (hasUpdatedFeatures || hasUpdatedDefaultFeatures) {
            updateEventSubject.onNext(Unit)
        }
    }

    /**
     * Map equality decides whether an update happened, so re-resolving to identical values emits
     * nothing.
     */
    private fun updateFeatureValues(config: Map<String, FeatureConfig>?): Boolean {
        val newValues = featureValueResolver.resolveValues(config)
        if (features != newValues) {
            features = newValues
            return true
        }
        return false
    }

    private fun updateDefaultFeatureValues(config: Map<String, FeatureConfig>?): Boolean {
        val newValues = featureValueResolver.resolveValues(config)
        if (defaultFeatures != newValues) {
            defaultFeatures = newValues
            return true
        }
        return false
    }

    private fun logValueNotFoundError(key: String, type: String) {
        Logger.logError("No value of type '$type' was found by key '$key'.")
    }

    private fun checkInitialization(key: String) {
        check(isInitialized) { "Can't access value for '$key'. Features were not initialized." }
    }

    /**
     * Emits only when the resolved result differs from the previous one; calling it twice with the
     * same config signals once.
     */
    fun setupFeatures(features: Map<String, FeatureConfig>) {
        featureConfig = features.copyNonNullEntries()
        if (updateFeatureValues(featureConfig)) {
            updateEventSubject.onNext(Unit)
        }
    }

    fun setupDefaultFeatures(features: Map<String, FeatureConfig>) {
        defaultFeatureConfig = features.copyNonNullEntries()
        if (updateDefaultFeatureValues(defaultFeatureConfig)) {
            updateEventSubject.onNext(Unit)
        }
    }

    /**
     * Each of these external events can change the resolver's inputs, so all of them re-resolve
     * both configs.
     */
    fun handleSubscriptionStatusChange() = updateFeaturesOnTrigger()
    fun handleInAppStatusChange() = updateFeaturesOnTrigger()
    fun handleAuthorizationStatusChange() = updateFeaturesOnTrigger()
    fun handleReferrerChange() = updateFeaturesOnTrigger()
    fun onProductPurchase() = updateFeaturesOnTrigger()

    override fun observeUpdate(): Observable<Unit> = updateEventSubject

    override fun keys(): Set<String> {
        checkInitialization("keys")
        // Union of both key sets; a key present in both appears once.
        return (features.orEmpty().keys + defaultFeatures.orEmpty().keys).toSet()
    }

    override fun values(): Map<String, Any> {
        checkInitialization("values")
        // The remote map is added last, so its value wins on a shared key: default {a=1, b=2} plus
        // remote {a=5} gives {a=5, b=2}.
        return defaultFeatures.orEmpty() + features.orEmpty()
    }

    override fun allValuesJson(): String {
        checkInitialization("allValuesJson")
        return JsonFacade.toJson(values().copyNonNullEntries())
    }

    override fun getBoolean(key: String): Boolean? {
        // A remote value of the wrong type falls through to the defaults: remote "x" -> "yes" and
        // default "x" -> true returns true and counts as a default hit.
        checkInitialization(key)
        (features?.get(key) as? Boolean)?.also { value -> return value }
        (defaultFeatures?.get(key) as? Boolean)?.also { value ->
            trackDefaultFeatureUsed(key)
            return value
        }
        logValueNotFoundError(key, "Boolean")
        return null
    }

    override fun getString(key: String): String? {
        checkInitialization(key)
        (features?.get(key) as? String)?.also { value -> return value }
        (defaultFeatures?.get(key) as? String)?.also { value ->
            trackDefaultFeatureUsed(key)
            return value
        }
        logValueNotFoundError(key, "String")
        return null
    }

    override fun getLong(key: String): Long? {
        // Any Number is accepted and converted, so a stored 2.7 comes back as 2.
        checkInitialization(key)
        (features?.get(key) as? Number)?.toLong()?.also { value -> return value }
        (defaultFeatures?.get(key) as? Number)?.toLong()?.also { value ->
            trackDefaultFeatureUsed(key)
            return value
        }
        logValueNotFoundError(key, "Long")
        return null
    }

    override fun getDouble(key: String): Double? {
        checkInitialization(key)
        (features?.get(key) as? Number)?.toDouble()?.also { value -> return value }
        (defaultFeatures?.get(key) as? Number)?.toDouble()?.also { value ->
            trackDefaultFeatureUsed(key)
            return value
        }
        logValueNotFoundError(key, "Double")
        return null
    }

    /**
     * The as? cast only checks that the value is a Map; key and value types are not verified.
     */
    override fun getCustom(key: String): Map<String, Any>? {
        checkInitialization(key)
        (features?.get(key) as? Map<String, Any>)?.also { value -> return value }
        (defaultFeatures?.get(key) as? Map<String, Any>)?.also { value ->
            trackDefaultFeatureUsed(key)
            return value
        }
        logValueNotFoundError(key, "Custom")
        return null
    }

    /**
     * If conversion of the remote map yields null, the default map is tried next.
     */
    override fun <T> getCustomObject(key: String, objectClass: Class<T>): T? {
        checkInitialization(key)
        (features?.get(key) as? Map<String, Any>)?.let { JsonFacade.createFromMap(it, objectClass) }?.also { value ->
            return value
        }
        (defaultFeatures?.get(key) as? Map<String, Any>)?.let { JsonFacade.createFromMap(it, objectClass) }?.also { value ->
            trackDefaultFeatureUsed(key)
            return value
        }
        logValueNotFoundError(key, objectClass.name)
        return null
    }

    /**
     * Any non-null value is serialized regardless of its type, so a Boolean feature returns its
     * JSON literal.
     */
    override fun getCustomJsonData(key: String): String? {
        checkInitialization(key)
        features?.get(key)?.also { value ->
            return JsonFacade.toJson(value)
        }
        defaultFeatures?.get(key)?.also { value ->
            trackDefaultFeatureUsed(key)
            return JsonFacade.toJson(value)
        }
        logValueNotFoundError(key, "CustomJson")
        return null
    }
}
