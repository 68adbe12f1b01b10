package com.example.dymestyandroid.ai.realtime

/** Scope of a schedule mutation. */
enum class ScheduleMutationScope {
    /**
     * These two are fixed scopes that need no choice from the client.
     */
    OCCURRENCE,
    SERIES,
    /** The client chooses between occurrence and series. */
    CLIENT_CHOICE,
}
