/*
 * Mutable level progress in which any field may be null.
 */
package com.talvotix.sdk.analytics.model

data class LevelStateInfo(
    var mode: String?,
    var maxLevel: Int?,
    var level: Int?
) {
    companion object {
        /**
         * Returns a new instance with all three fields null.
         */
        fun emptyState() = LevelStateInfo(
            mode = null,
            maxLevel = null,
            level = null
        )
    }
}
