/*
 * Holds two sets of feature configurations, a campaign set and a second set named veldaTo, and
 * keeps for each a resolved map from name to a StoredAppFeature built from the name and its
 * resolved string value. The setup methods and reloadValues resolve through FeatureResolver under
 * one lock. They emit on updateSubject only when a resolved map is not equal to the previous one,
 * and observers receive these updates on the Android main thread. Lookups merge the two maps, and
 * the campaign set wins on shared names. Content is loaded through StoredAppFeaturesStorage by the
 * feature's name and URL.
 */
package app.veldato

import async.copyNonNullEntries
import com.talvotix.sdk.features.model.FeatureConfig
import com.talvotix.sdk.features.stored.StoredAppFeature
import com.talvotix.sdk.features.stored.StoredAppFeatureContent
import com.talvotix.sdk.features.stored.StoredAppFeatures
import com.talvotix.sdk.utils.JsonFacade
import features.resolver.FeatureResolver
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.NoSuchElementException

internal class StoredAppFeatureRepository(
    private val resolver: FeatureResolver,
    private val storage: StoredAppFeaturesStorage,
) : StoredAppFeatures {
    /**
     * Raw configurations as last passed in, kept so reloadValues can resolve them again without
     * new input.
     */
    private var campaignFeatures: Map<String, FeatureConfig> = emptyMap()
    private var veldaTo: Map<String, FeatureConfig> = emptyMap()
    /**
     * Resolved results, compared by equality with fresh results to decide whether observers are
     * notified.
     */
    private var resolvedCampaignFeatures: Map<String, StoredAppFeature> = emptyMap()
    private var resolvedVeldaTo: Map<String, StoredAppFeature> = emptyMap()

    private val lock = Any()
    /**
     * Serialized because onNext runs outside the lock and may be called from several threads at
     * once; a BehaviorSubject replays the last update to new subscribers.
     */
    private val updateSubject = BehaviorSubject.create<Unit>().toSerialized()

    fun setupRemoteFeatures(features: Map<String, FeatureConfig>?) {
        val changed = synchronized(lock) {
            // A null argument becomes an empty set, which clears every campaign feature.
            campaignFeatures = features.orEmpty().copyNonNullEntries()
            val resolved = campaignFeatures.toFeatureMap()
            if (resolvedCampaignFeatures == resolved) {
                false
            } else {
                resolvedCampaignFeatures = resolved
                true
            }
        }
        // The notification is sent after the lock is released, so subscribers never run while it
        // is held.
        if (changed) {
            updateSubject.onNext(Unit)
        }
    }

    /**
     * The bundled set, used for names the campaign set does not hold.
     */
    fun setupDefaultFeatures(features: Map<String, FeatureConfig>?) {
        val changed = synchronized(lock) {
            veldaTo = features.orEmpty().copyNonNullEntries()
            val resolved = veldaTo.toFeatureMap()
            if (resolvedVeldaTo == resolved) {
                false
            } else {
                resolvedVeldaTo = resolved
                true
            }
        }
        if (changed) {
            updateSubject.onNext(Unit)
        }
    }

    /**
     * Both run blocks are evaluated before the ||, so each resolved map is refreshed even when the
     * first one already changed, and a single update is emitted for either change.
     */
    fun reloadValues() {
        val changed = synchronized(lock) {
            val campaignChanged = run {
                val resolved = campaignFeatures.toFeatureMap()
                if (resolvedCampaignFeatures == resolved) {
                    false
                } else {
                    resolvedCampaignFeatures = resolved
                    true
                }
            }

            val storedChanged = run {
                val resolved = veldaTo.toFeatureMap()
                if (resolvedVeldaTo == resolved) {
                    false
                } else {
                    resolvedVeldaTo = resolved
                    true
                }
            }

            campaignChanged || storedChanged
        }
        if (changed) {
            updateSubject.onNext(Unit)
        }
    }

    /**
     * Keeps only entries whose resolved value is a String; a name resolving to a number or a map
     * is dropped and is absent from every lookup.
     */
    private fun Map<String, FeatureConfig>.toFeatureMap(): Map<String, StoredAppFeature> {
        return resolver.resolveValues(this)
            .mapNotNull { (name, value) -> (value as? String)?.let { name to StoredAppFeature(name, it) } }
            .toMap()
    }

    override fun observeUpdate(): Observable<Unit> {
        return updateSubject.hide().observeOn(AndroidSchedulers.mainThread())
    }

    override fun keys(): Set<String> {
        return synchronized(lock) {
            resolvedCampaignFeatures.keys + resolvedVeldaTo.keys
        }.toSet()
    }

    override fun values(): Map<String, StoredAppFeature> {
        return synchronized(lock) {
            // With map plus, later entries win, so the campaign value replaces the veldaTo value
            // for a shared name, matching feature().
            resolvedVeldaTo + resolvedCampaignFeatures
        }
    }

    override fun allValuesJson(): String {
        return JsonFacade.toJson(values())
    }

    override fun contains(name: String): Boolean {
        return feature(name) != null
    }

    override fun feature(name: String): StoredAppFeature? {
        return synchronized(lock) {
            resolvedCampaignFeatures[name] ?: resolvedVeldaTo[name]
        }
    }

    override fun loadContent(feature: StoredAppFeature): Single<StoredAppFeatureContent> {
        return storage.loadFile(feature.name, feature.url)
            .map { StoredAppFeatureContent(feature, it) }
    }

    override fun loadContent(name: String): Single<StoredAppFeatureContent> {
        // An unknown name gives an error Single instead of throwing to the caller.
        val feature = feature(name)
            ?: return Single.error(NoSuchElementException("Stored app feature '$name' was not found."))
        return loadContent(feature)
    }

    override fun iterator(): Iterator<StoredAppFeature> {
        // Snapshot taken under the lock: campaign features first, then veldaTo features the
        // campaign set does not override, so each name appears once.
        val features = synchronized(lock) {
            resolvedCampaignFeatures.values +
                resolvedVeldaTo
                    .filterKeys { name -> !resolvedCampaignFeatures.containsKey(name) }
                    .values
        }
        return features.iterator()
    }
}
