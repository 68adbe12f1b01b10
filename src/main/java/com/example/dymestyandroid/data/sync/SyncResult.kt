/*
 * A result is either Success or Failed, and both carry an operation id. Failed also carries an
 * error message. The class is sealed, so a `when` over it needs no `else` branch.
 */
package com.example.dymestyandroid.data.sync

sealed class SyncResult {
    data class Success(val operationId: Long) : SyncResult()
    data class Failed(val operationId: Long, val error: String) : SyncResult()
}
