/*
 * Contract for a set of stored features that can be iterated, checked by name, listed as keys, a
 * map or one JSON string, and watched for updates. Content for a feature loads asynchronously as a
 * Single that yields the feature together with its file.
 */
package com.talvotix.sdk.features.stored

import androidx.annotation.Keep
import io.reactivex.Observable
import io.reactivex.Single

@Keep
interface StoredAppFeatures : Iterable<StoredAppFeature> {

    operator fun contains(name: String): Boolean

    fun observeUpdate(): Observable<Unit>

    fun keys(): Set<String>
    fun values(): Map<String, StoredAppFeature>
    fun allValuesJson(): String

    /**
     * A null return means no feature has that name.
     */
    fun feature(name: String): StoredAppFeature?

    fun loadContent(feature: StoredAppFeature): Single<StoredAppFeatureContent>
    fun loadContent(name: String): Single<StoredAppFeatureContent>

}
