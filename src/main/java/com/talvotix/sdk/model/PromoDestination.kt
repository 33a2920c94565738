package com.talvotix.sdk.model

/**
 * Where a promo campaign leads: a PromoApp ("app") or a PromoLink ("link"), as JsonFacade labels them.
 */
sealed class PromoDestination
