package com.talvotix.sdk.features.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Конфигурация фичи с дефолтным значением и опциями
 */
@Keep
data class FeatureConfig(
    @SerializedName("default")
    var defaultValue: Any?,
    
    @SerializedName("options")
    var options: List<FeatureOption> = emptyList(),
)
