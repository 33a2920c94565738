package com.talvotix.sdk.core.storage;

/**
 * Declares no members, so instances carry no state of their own.
 */
public final class RuntimeTypeAdapter {}
