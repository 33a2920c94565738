/*
 * Builds the JSON-RPC payloads for the SDK's server calls: token issue and reissue, context fetch,
 * generic object storage, purchase verification, trusted purchase saving, and progress save and
 * restore. Each function wraps one fixed method name and one params object in a JSONRPCPayload,
 * with the request id defaulting to DEFAULT_REQUEST_ID. The token builder derives application,
 * device and segmentation data from UserConfig. The context builder regroups per-source ad revenue
 * stats into a per-precision map. The functions keep no shared state, so they can be called in any
 * order.
 */
package com.talvotix.sdk.network

import app.ads.AdsRevenueStats
import campaign.UserConfig
import com.talvotix.sdk.ads.AdsRevenuePrecision
import com.talvotix.sdk.ads.AdsRevenuePrecisionStats
import com.talvotix.sdk.model.config.AcquisitionCost
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.model.ApplicationParams
import com.talvotix.sdk.network.model.ContextParams
import com.talvotix.sdk.network.model.DeviceParams
import com.talvotix.sdk.network.model.JSONRPCPayload
import com.talvotix.sdk.network.model.ReissueParams
import com.talvotix.sdk.network.model.RestoreStateParams
import com.talvotix.sdk.network.model.SaveStateParams
import com.talvotix.sdk.network.model.SegmentationParams
import com.talvotix.sdk.network.model.SocialAuthParams
import com.talvotix.sdk.network.model.StoreParams
import com.talvotix.sdk.network.model.TokenParams
import com.talvotix.sdk.network.model.VerifyPurchasePayload
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.purchases.trusted.TrustedPurchaseRecord
import com.talvotix.sdk.utils.extensions.countryCode
import com.talvotix.sdk.utils.extensions.languageWithRegion
import com.talvotix.sdk.utils.extensions.versionName

/**
 * Every builder here uses this id when the caller passes none, so requests built without an
 * explicit id all carry the same id.
 */
const val DEFAULT_REQUEST_ID = "1"

/**
 * Nullable identifiers are passed into TokenParams unchanged. externalAuthToken is read
 * positionally: first is the provider type and second is the provider id.
 */
internal fun tokenRequestPayload(
    config: UserConfig,
    adjustId: String?,
    advertisingId: String?,
    androidId: String?,
    externalAuthToken: Pair<String, String>?,
    id: String = DEFAULT_REQUEST_ID,
    isSandbox: Boolean,
    isBasicIntegration: Boolean,
): JSONRPCPayload {
    val applicationParams = ApplicationParams(
        name = config.application.name,
        version = config.application.version,
    )

    val deviceParams = DeviceParams(
        name = config.device.name,
        version = config.device.version
    )

    // newUser compares the stored first version with the current version name. For example, stored
    // "4.1" against current "5.0" gives false, while a null or empty stored value gives true.
    val segmentationParams = SegmentationParams(
        lang = config.context.languageWithRegion,
        country = config.context.countryCode,
        launchDate = config.application.firstLaunchDate,
        launchAt = config.application.firstLaunchInSeconds,
        // A missing stored first version counts as the current version
        newUser = config.storage.firstVersion.orEmpty()
            .ifEmpty { config.context.versionName } == config.context.versionName,
        orientation = config.application.supportedOrientation.value,
    )

    // Only an explicit true flag produces isGeoIP = false. false and null both produce null, never
    // true.
    val turnOffGeoIP = if (config.turnOffGeoIP == true) false else null

    // With no external token, externalAuthToken in the params is null.
    val authParams = externalAuthToken?.let {
        SocialAuthParams(
            providerType = it.first,
            providerId = it.second
        )
    }

    // The choice of client id follows config.sandboxMode only. The isSandbox argument is sent as
    // its own field and does not affect this choice.
    val clientId = if (config.sandboxMode) {
        config.clientProvider.getClientIdSandbox()
    } else {
        config.clientProvider.getClientId()
    }

    // The SDK version literal here is repeated in tokenReissueRequestPayload, so both must be
    // changed together.
    val param = TokenParams(
        clientId = clientId,
        application = applicationParams,
        device = deviceParams,
        segmentation = segmentationParams,
        isGeoIP = turnOffGeoIP,
        sdkVersion = "5.0.4",
        buildNumber = config.device.buildNumber,
        adjustId = adjustId,
        advertisingId = advertisingId,
        androidId = androidId,
        externalAuthToken = authParams,
        isSandbox = isSandbox,
        isBasicIntegration = isBasicIntegration
    )

    return JSONRPCPayload(
        id = id,
        method = "getToken",
        params = param
    )
}

/**
 * The reissue request carries only the SDK version and no device or user data.
 */
internal fun tokenReissueRequestPayload(
    id: String = DEFAULT_REQUEST_ID,
): JSONRPCPayload {
    val params = ReissueParams(
        sdkVersion = "5.0.4",
    )

    return JSONRPCPayload(
        id = id,
        method = "reissueToken",
        params = params,
    )
}

@JvmOverloads
internal fun contextRequestPayload(
    id: String = DEFAULT_REQUEST_ID,
    disabledCampaignTypes: Set<String>,
    source: MediaSource,
    cost: AcquisitionCost = AcquisitionCost.None,
    adsRevenueStats: Map<String, AdsRevenueStats> = emptyMap(),
): JSONRPCPayload {
    // This fixed set is sent as the scopes of the context request on every call.
    val supportedFeatures = setOf(
        "limits",
        "product_ids",
        "campaigns",
        "content",
        "app_features",
        "stored_app_features"
    )

    // In the ad stats, sources whose impressionsTotal is 0 are dropped first. For example, source
    // "a" with 2 exact and 1 estimated impressions, plus source "b" with 3 exact, give {exact: {a,
    // b}, estimated: {a}}. If nothing survives, takeIf turns the empty map into null.
    return JSONRPCPayload(
        id = id,
        method = "getContext",
        params = ContextParams(
            scopes = supportedFeatures,
            disabledCampaignTypes = disabledCampaignTypes,
            network = source.network,
            campaign = source.campaign,
            adGroup = source.adGroup,
            acquisitionCostValue = cost.value,
            acquisitionCostCurrency = cost.currency,
            acquisitionCostModel = cost.model,
            mmp = cost.mmp,
            // Regroups the stats by precision, then by source
            adImpressionsByPrecision = adsRevenueStats
                .filterValues { it.impressionsTotal != 0L }
                .entries
                .fold(mutableMapOf<String, MutableMap<String, AdsRevenuePrecisionStats>>()) { acc, (source, stats) ->
                    val perPrecision = mutableMapOf<String, AdsRevenuePrecisionStats>()
                    // A precision bucket is added only when its impression count is positive.
                    // stripTrailingZeros().toPlainString() turns 1.2500 into "1.25" and 100.00
                    // into "100", avoiding the "1E+2" form that stripTrailingZeros alone yields.
                    if (stats.exactImpressions > 0) {
                        perPrecision[AdsRevenuePrecision.Exact.rawValue] = AdsRevenuePrecisionStats(
                            impressions = stats.exactImpressions,
                            revenueSum = stats.exactRevenueSum.stripTrailingZeros().toPlainString(),
                            impressionsValid = stats.exactImpressionsValid,
                        )
                    }
                    if (stats.estimatedImpressions > 0) {
                        perPrecision[AdsRevenuePrecision.Estimated.rawValue] = AdsRevenuePrecisionStats(
                            impressions = stats.estimatedImpressions,
                            revenueSum = stats.estimatedRevenueSum.stripTrailingZeros().toPlainString(),
                            impressionsValid = stats.estimatedImpressionsValid,
                        )
                    }
                    if (stats.publisherDefinedImpressions > 0) {
                        perPrecision[AdsRevenuePrecision.PublisherDefined.rawValue] = AdsRevenuePrecisionStats(
                            impressions = stats.publisherDefinedImpressions,
                            revenueSum = stats.publisherDefinedRevenueSum.stripTrailingZeros().toPlainString(),
                            impressionsValid = stats.publisherDefinedImpressionsValid,
                        )
                    }
                    // Undisclosed impressions carry only a count, with no revenue sum and no
                    // valid-impression count.
                    if (stats.undisclosedImpressions > 0) {
                        perPrecision[AdsRevenuePrecision.Undisclosed.rawValue] = AdsRevenuePrecisionStats(
                            impressions = stats.undisclosedImpressions,
                        )
                    }
                    if (stats.unknownImpressions > 0) {
                        perPrecision[AdsRevenuePrecision.Unknown.rawValue] = AdsRevenuePrecisionStats(
                            impressions = stats.unknownImpressions,
                            revenueSum = stats.unknownRevenueSum.stripTrailingZeros().toPlainString(),
                            impressionsValid = stats.unknownImpressionsValid,
                        )
                    }
                    // This merges the current source's buckets into the accumulator keyed by
                    // precision. Source keys come from a map, so each source is written at most
                    // once per precision.
                    perPrecision.forEach { (precision, value) ->
                        acc.getOrPut(precision) { mutableMapOf() }[source] = value
                    }
                    acc
                }
                .takeIf { it.isNotEmpty() },
        )
    )
}

/**
 * The model name and objects go into StoreParams as given, with no filtering or conversion here.
 */
internal fun storeRequestPayload(
    model: String,
    objects: List<Any>,
    id: String = DEFAULT_REQUEST_ID,
): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "store",
        params = StoreParams(
            model = model,
            objects = objects
        )
    )
}

/**
 * waitForResult defaults to false and is passed to VerifyPurchasePayload together with the record.
 */
internal fun purchaseRequestPayload(
    purchase: PurchaseRecord,
    waitForResult: Boolean = false,
    id: String = DEFAULT_REQUEST_ID,
): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "verify_purchase",
        params = VerifyPurchasePayload(purchase, waitForResult)
    )
}

/**
 * The trusted purchase record is itself the params object, with no wrapper around it.
 */
internal fun trustedPurchaseRequestPayload(
    purchase: TrustedPurchaseRecord,
    id: String = DEFAULT_REQUEST_ID,
): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "save_trusted_purchase",
        params = purchase
    )
}

/**
 * The state string is sent as the progress field. A null weight is forwarded as null.
 */
internal fun saveStatePayload(
    id: String = DEFAULT_REQUEST_ID,
    state: String,
    weight: Int?
): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "saveProgress",
        params = SaveStateParams(
            progress = state,
            weight = weight
        )
    )
}

/**
 * Only the weight is sent with the getProgress request, and null is forwarded unchanged.
 */
internal fun restoreStatePayload(
    id: String = DEFAULT_REQUEST_ID,
    weight: Int?
): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "getProgress",
        params = RestoreStateParams(weight)
    )
}
