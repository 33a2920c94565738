/*
 * Marker interface that lets the event classes share one list type.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep

@Keep
interface EventModel
