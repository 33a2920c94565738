/*
 * Decision a verification handler returns: finish, retry or wait.
 */
package com.talvotix.sdk.handler

enum class RepeatState {
    Finish,
    Retry,
    Wait
}
