/*
 * A two-constant enum with no properties or behaviour of its own.
 */
package com.talvotix.sdk.model.config

enum class MediationModel {
    APPSFLYER,
    ADJUST,
}
