package com.example.dymestyandroid.network

/**
 * Holds reachability timing constants, expressed in milliseconds as Long values.
 */
object ReachabilityConfig {
    /** 1 minute. */
    const val OFFLINE_DISMISS_COOLDOWN_MS = 60_000L
}
