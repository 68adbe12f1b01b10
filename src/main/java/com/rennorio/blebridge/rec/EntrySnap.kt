package com.rennorio.blebridge.rec

/** Plain snapshot of an entry for finalize work. */
private data class EntrySnap(
    val sessionStart: Long,
    val sid: String,
    val paths: List<String>,
    val currentPath: String?,
)
