/*
 * Builds one shared Gson whose adapters choose a concrete campaign, creative or promo destination
 * class from a field in the JSON, and wraps it in parse helpers. The parse helpers catch any
 * exception, log the input and return null, so callers check for null instead of catching.
 * createFromMap reaches a typed object by turning a map into JSON text and parsing it back.
 */
package com.talvotix.sdk.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.LtoBonusCampaign
import com.talvotix.sdk.model.LtoInAppCampaign
import com.talvotix.sdk.model.LtoMixedCampaign
import com.talvotix.sdk.model.LtoPromoCampaign
import com.talvotix.sdk.model.LtoRewardedVideoCampaign
import com.talvotix.sdk.model.LtoSubscriptionCampaign
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoDestination
import com.talvotix.sdk.model.PromoLink
import com.talvotix.sdk.model.internal.BundleCreative
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.CustomCreative
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.NoUiCreative
import com.talvotix.sdk.model.internal.NotificationAlertCreative
import com.talvotix.sdk.model.internal.PlayableCreative
import com.talvotix.sdk.model.internal.SystemAlertCreative

import java.lang.reflect.Type

internal object JsonFacade {

    /**
     * Built by createGson on first access and reused afterwards; Kotlin's lazy is synchronized by
     * default, so concurrent first calls get one instance.
     */
    val gson: Gson by lazy { createGson() }

    fun createGson(): Gson {
        // The campaignType field's value must equal one of these CampaignType raw values to select
        // the campaign class.
        val ltoTypeAdapterFactory =
            RuntimeTypeAdapterFactory(ILtoCampaign::class.java, "campaignType")
                .registerSubtype(
                    LtoInAppCampaign::class.java,
                    CampaignType.LTO_INAPP.rawValue
                )
                .registerSubtype(
                    LtoSubscriptionCampaign::class.java,
                    CampaignType.LTO_SUBSCRIPTION.rawValue
                )
                .registerSubtype(LtoPromoCampaign::class.java, CampaignType.LTO_CROSS_PROMO.rawValue)
                .registerSubtype(
                    LtoRewardedVideoCampaign::class.java,
                    CampaignType.LTO_REWARDED_VIDEO.rawValue
                )
                .registerSubtype(LtoBonusCampaign::class.java, CampaignType.LTO_BONUS.rawValue)
                .registerSubtype(LtoMixedCampaign::class.java, CampaignType.LTO_MIXED.rawValue)

        // Creatives are told apart by a field named type, whose labels such as "image" or "noUi"
        // pick the class.
        val creativeTypeAdapterFactory =
            RuntimeTypeAdapterFactory(Creative::class.java, "type")
                .registerSubtype(CustomCreative::class.java, "custom")
                .registerSubtype(ImageCreative::class.java, "image")
                .registerSubtype(SystemAlertCreative::class.java, "alert")
                .registerSubtype(PlayableCreative::class.java, "playable")
                .registerSubtype(NotificationAlertCreative::class.java, "notificationAlert")
                .registerSubtype(BundleCreative::class.java, "bundle")
                .registerSubtype(NoUiCreative::class.java, "noUi")

        val promoDestinationTypeAdapterFactory =
            RuntimeTypeAdapterFactory(PromoDestination::class.java, "type")
                .registerSubtype(PromoApp::class.java, "app")
                .registerSubtype(PromoLink::class.java, "link")

        // With HTML escaping off, characters such as < and = stay literal. Untyped numbers become
        // Long when integral and Double otherwise, so 3 parses as 3L, not 3.0.
        return GsonBuilder()
            .disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .registerTypeAdapterFactory(ltoTypeAdapterFactory)
            .registerTypeAdapterFactory(creativeTypeAdapterFactory)
            .registerTypeAdapterFactory(promoDestinationTypeAdapterFactory)
            .create()
    }

    /**
     * Returns null instead of throwing on malformed JSON, logging the whole input string.
     */
    fun <T> fromJson(jsonString: String, clazz: Class<T>): T? {
        return try {
            gson.fromJson(jsonString, clazz)
        } catch (e: Exception) {
            Logger.logError("Can't parse json string: $jsonString", e)
            null
        }
    }

    /**
     * Takes a Type for generic targets such as lists, which a Class cannot describe.
     */
    fun <T> fromJson(jsonString: String, type: Type): T? {
        return try {
            gson.fromJson(jsonString, type)
        } catch (e: Exception) {
            Logger.logError("Can't parse json string: $jsonString", e)
            null
        }
    }

    /**
     * Map keys must match the target's JSON field names; a parse failure yields null.
     */
    fun <T> createFromMap(map: Map<String, Any?>, clazz: Class<T>): T? {
        val jsonString = gson.toJson(map)
        return fromJson(jsonString, clazz)
    }

    /**
     * Serializes with the same shared Gson, so its escaping setting also applies here.
     */
    fun <T> toJson(jsonObject: T): String = gson.toJson(jsonObject)
}
