/*
 * Groups analytics events by kind, each kind a concurrent map from a string key to a copy-on-write
 * list. Gson writes each map under its SerializedName, which for purchaseEvents and
 * firebaseMappingEvents differs from the property name. eventsByModel reads one key's list back as
 * EventModel values.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every map starts empty by default, so a fresh instance has no keys and eventsByModel returns
 * null for any key.
 */
@Keep
internal class EventsMap(
    @SerializedName("simpleEvents")
    val simpleEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<SimpleAnalyticsEvent>> = ConcurrentHashMap(),
    @SerializedName("campaignImpressions")
    val campaignImpressions: ConcurrentHashMap<String, CopyOnWriteArrayList<CampaignImpressionEvent>> = ConcurrentHashMap(),
    @SerializedName("adsImpressions")
    val adsImpressions: ConcurrentHashMap<String, CopyOnWriteArrayList<AdsImpressionEvent>> = ConcurrentHashMap(),
    @SerializedName("failImpressions")
    val failImpressions: ConcurrentHashMap<String, CopyOnWriteArrayList<ImpressionFailEvent>> = ConcurrentHashMap(),
    @SerializedName("inAppEvents")
    val purchaseEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<ProductPurchaseEvent>> = ConcurrentHashMap(),
    @SerializedName("sessionEvents")
    val sessionEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<CustomSessionEvent>> = ConcurrentHashMap(),
    @SerializedName("startEndSessionEvents")
    val startEndSessionEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<StartEndSessionEvent>> = ConcurrentHashMap(),
    @SerializedName("transactionEvents")
    val transactionEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<TransactionEvent>> = ConcurrentHashMap(),
    @SerializedName("firebaseEvents")
    val firebaseMappingEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<FirebaseMappingEvent>> = ConcurrentHashMap(),
    @SerializedName("mailingStatusEvents")
    val mailingStatusEvents: ConcurrentHashMap<String, CopyOnWriteArrayList<MailingStatusMappingEvent>> = ConcurrentHashMap()
) {
    // Maps are checked in the order below and the first holding the key wins, so if key "a" sits
    // in both simpleEvents and sessionEvents only the simple events come back. A key present with
    // an empty list gives an empty list, while an unknown key gives null. map { it } copies the
    // list into a new one typed as EventModel, so later additions are not seen by the caller.
    fun eventsByModel(model: String): List<EventModel>? {
        return if (simpleEvents.containsKey(model)) simpleEvents[model]?.map { it }
        else if (campaignImpressions.containsKey(model)) campaignImpressions[model]?.map { it }
        else if (adsImpressions.containsKey(model)) adsImpressions[model]?.map { it }
        else if (failImpressions.containsKey(model)) failImpressions[model]?.map { it }
        else if (purchaseEvents.containsKey(model)) purchaseEvents[model]?.map { it }
        else if (sessionEvents.containsKey(model)) sessionEvents[model]?.map { it }
        else if (startEndSessionEvents.containsKey(model)) startEndSessionEvents[model]?.map { it }
        else if (transactionEvents.containsKey(model)) transactionEvents[model]?.map { it }
        else if (firebaseMappingEvents.containsKey(model)) firebaseMappingEvents[model]?.map { it }
        else if (mailingStatusEvents.containsKey(model)) mailingStatusEvents[model]?.map { it }
        else null
    }
}
