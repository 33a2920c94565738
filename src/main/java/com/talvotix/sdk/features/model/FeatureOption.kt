package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Опция фичи с триггером и значением
 */
@Keep
data class FeatureOption(
    @SerializedName("value")
    var value: Any?,
    
    @SerializedName("trigger")
    var trigger: FeatureTrigger = FeatureTrigger(),
)
