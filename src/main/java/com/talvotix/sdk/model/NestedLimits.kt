/*
 * Holds four optional counters for the global, session, daily and activation scopes.
 */
package com.talvotix.sdk.model

data class NestedLimits(val global: Int?, val session: Int?, val daily: Int?, val activation: Int?)
