/*
 * Relays folder refresh signals: notify emits a kind that every current collector of refresh
 * receives, and an emission made while nothing is collecting is dropped.
 */
package com.example.dymestyandroid.storage

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object FolderCatalogEvents {
    /**
     * Eight extra buffer slots let notify return without waiting for slow collectors until the
     * buffer fills.
     */
    private val _refresh = MutableSharedFlow<FolderCatalogRefreshKind>(extraBufferCapacity = 8)
    val refresh: SharedFlow<FolderCatalogRefreshKind> = _refresh.asSharedFlow()

    suspend fun notify(kind: FolderCatalogRefreshKind) {
        _refresh.emit(kind)
    }
}
