/*
 * Promo destination for an app: package name, mediation model and promo URL.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.config.MediationModel

data class PromoApp(val packageName: String, val mediation: MediationModel, val promoUrl: String) : PromoDestination()
