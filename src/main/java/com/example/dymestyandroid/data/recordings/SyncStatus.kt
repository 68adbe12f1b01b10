/*
 * Sync states for local rows; folders merged from the server are set to SYNCED.
 */
package com.example.dymestyandroid.data.recordings

enum class SyncStatus {
    PENDING,
    SYNCING,
    SYNCED,
    FAILED
}
