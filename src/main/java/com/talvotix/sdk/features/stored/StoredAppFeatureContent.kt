/*
 * Pairs a stored feature with the local File that holds its loaded content.
 */
package com.talvotix.sdk.features.stored

import androidx.annotation.Keep
import java.io.File

@Keep
data class StoredAppFeatureContent(val feature: StoredAppFeature,
                                   val file: File)
