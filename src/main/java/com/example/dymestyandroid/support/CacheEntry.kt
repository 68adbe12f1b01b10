package com.example.dymestyandroid.support

import java.io.File

/** LRU 掃描用：依 [accessedAt] 由舊到新淘汰 */
internal data class CacheEntry(
    val meta: File,
    val accessedAt: Long,
    val size: Long,
    val key: String,
)
