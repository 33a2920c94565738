/*
 * Lists the event categories the SDK uploads. Each key is the string passed to storeRequestPayload
 * as the event type, and EventHandler picks default batch sizes and intervals by constant.
 */
package com.talvotix.sdk.analytics

import androidx.annotation.Keep

@Keep
enum class EventType(val key: String) {
    APP_LAUNCH("AppLaunch"),
    SESSION_EVENT("SessionEvent"),
    SESSION_START_END("StartEndSession"),
    TRANSACTION("Transaction"),
    FIREBASE_MAPPING("FirebaseMapping"),
    MAILING_STATUS_MAPPING("MailingListStatusesMapping"),
    IMPRESSION("Impression"),
    IRON_SOURCE_ADS_IMPRESSION("LevelPlayAdsImpression"),
    APPLOVIN_ADS_IMPRESSION("ApplovinAdsImpression"),
    CUSTOM_ADS_IMPRESSION("CustomAdsImpression"),
    MOPUB_ADS_IMPRESSION("AdsImpression"),
    IMPRESSION_FAIL("ImpressionFail"),
    TRIAL_ACTIVATION("TrialActivation"),
    PAID_SUBSCRIPTION_ACTIVATION("PaidSubscriptionActivation"),
    IN_APP("inApps"),
    CLICK("Click"),
    ADS_CLICK("AdsClick"),
    USED_DEFAULT_FEATURES("UsedApplicationDefaultFeatures")
}
