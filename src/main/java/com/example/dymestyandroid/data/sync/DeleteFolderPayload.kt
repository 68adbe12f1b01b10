/*
 * Wraps a single group code string in an immutable value type.
 */
package com.example.dymestyandroid.data.sync

data class DeleteFolderPayload(
    val groupCode: String
)
