package com.example.dymestyandroid.ai.realtime

/** Lifecycle of a schedule mutation. */
enum class ScheduleMutationStatus {
    /**
     * This is separate from the store's RecordStatus, which has its own persisted names.
     */
    PENDING_PICK,
    PENDING_CONFIRM,
    APPLYING,
    UPDATED,
    REMOVED,
    FAILED,
    CANCELLED,
}
